/*
 * Measures text with a Paint. Cap height comes from the bounds of a single glyph and is cached by
 * character, text size and typeface; the width is the bounding width of a whole string. Each of
 * the two measurements writes into its own shared Rect inside a synchronized block.
 */
package com.raltetra.fyngeez.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseArray;

public final class TextMetrics {

    private static final char[] heightChars = new char[]{'M'};
    private static final char[] heightChars2 = new char[]{'8'};
    private static final SparseArray<Float> heightCache = new SparseArray<>();
    private static final Rect heightBounds = new Rect();

    private static final SparseArray<Rect> textBoundsCacheSingle = new SparseArray<>();
    private static final Rect textBoundsCacheSingleTmp = new Rect();

    private static final Rect widthBounds = new Rect();

    private static float measureHeight(char[] text, Paint paint) {
        // Only the first character is measured and used in the key.
        int cacheKey = fontCacheKey(text[0], paint);
        synchronized (heightCache) {
            Float cachedHeight = heightCache.get(cacheKey);
            if (cachedHeight != null) {
                return cachedHeight;
            }
            paint.getTextBounds(text, 0, 1, heightBounds);
            float height = heightBounds.height();
            heightCache.put(cacheKey, height);
            return height;
        }
    }

    private static int fontCacheKey(char c, Paint paint) {
        int ts = (int) paint.getTextSize();
        Typeface typeface = paint.getTypeface();
        // The character goes in bits 15 and up, the truncated text size is added, and bold or
        // monospace adds 0x1000 or 0x2000: 'M' (77) at size 40 in the default face gives 77 ×
        // 32768 + 40 = 2523176.
        int key = c << 15;
        if (typeface == Typeface.DEFAULT) {
            return key + ts;
        }
        if (typeface == Typeface.DEFAULT_BOLD) {
            return key + ts + 0x1000;
        }
        if (typeface == Typeface.MONOSPACE) {
            return key + ts + 0x2000;
        }

        // Any other typeface gets the same key as Typeface.DEFAULT, so it can be served the
        // default face's cached height.
        return key + ts;
    }

    public static float getCapHeight(Paint paint) {
        return measureHeight(heightChars, paint);
    }

    public static float measureWidth(String text, Paint paint) {
        synchronized (widthBounds) {
            // A null string measures as 1.
            if (text == null) {
                return 1;
            }
            paint.getTextBounds(text, 0, text.length(), widthBounds);

            // This is the width of the getTextBounds box, which can differ from the advance that
            // Paint.measureText reports.
            return widthBounds.width();
        }
    }
}
