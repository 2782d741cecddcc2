/*
 * Color checks built on the androidx luminance and contrast math.
 */
package com.raltetra.fyngeez.utils;

import android.graphics.Color;

public class ColorUtils {

    public static double lightness(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color);
    }

    public static int grayscaleOf(int color) {
        double luminance = lightness(color);
        // Luminance lies in 0..1 and the cast truncates, so 0.5 gives 127, which makes
        // rgb(127,127,127).
        int d = (int) (255 * luminance);
        return Color.rgb(d, d, d);
    }

    public static boolean hasEnoughContrast(int source, int against) {
        // The contrast call needs an opaque background, so a translucent one is given full alpha
        // first.
        if (Color.alpha(against) < 255) {
            against = GeezUiUtils.withAlpha(against, 255);
        }
        return androidx.core.graphics.ColorUtils.calculateContrast(source, against) >= 7.0;
    }
}
