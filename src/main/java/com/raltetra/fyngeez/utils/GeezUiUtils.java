package com.raltetra.fyngeez.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.ThemeActivity;
import com.raltetra.fyngeez.ui.FontData;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.ui.Skin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the keyboard, the IME and the screens: unit conversion, colours, key and
 * background drawables, fonts, files and the server address.
 */
public final class GeezUiUtils {

    /**
     * Base address of the server that serves dictionaries, the online theme list and the other-apps
     * list. FynGeezApp replaces it with the "server_url" preference when that is set.
     */
    public static String siteUrl = "https://fyngeez.example";

    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

    private GeezUiUtils() {
    }

    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float spToPx(float sp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public static float mmToPx(float mm, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, resources.getDisplayMetrics());
    }

    public static int getScreenDiagonal(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return (int) Math.round(Math.sqrt(x * x + y * y));
    }

    /**
     * The font preferences: "font_name" is a file under assets/fonts/ or one of the built-in names
     * "Default" and "Default Bold"; "font_size" is a px delta added to the key label size. Latin
     * layouts keep the system face.
     */
    public static FontData getFontData(SharedPreferences prefs) {
        FontData data = new FontData();
        String name = prefs.getString("font_name", "Default");
        data.fontName = name.startsWith("Default") ? name : "fonts/" + name;
        try {
            data.sizeDelta = Integer.parseInt(prefs.getString("font_size", "0"));
        } catch (NumberFormatException e) {
            data.sizeDelta = 0;
        }
        data.systemFaceForLatin = true;
        return data;
    }

    /**
     * Sets the typeface named by the font data on the paint. Latin layouts (modes 400 to 402) use
     * the system face when the font data says so.
     */
    public static void applyFontToPaint(Context context, Paint paint, FontData fontData, KeyboardLayout layout, boolean bold) {
        Typeface typeface = Typeface.DEFAULT;
        if (fontData != null) {
            int mode = layout != null ? layout.getKeyboardMode() : 0;
            if (!(fontData.systemFaceForLatin && mode >= 400 && mode <= 402))
                typeface = FynGeezApp.getTypeface(context, fontData.fontName);
        }
        paint.setTypeface(bold ? Typeface.create(typeface, Typeface.BOLD) : typeface);
    }

    /**
     * Entries of a device-override array read "KEY=value[,KEY=value...]:result", where KEY is a
     * Build field (HARDWARE, MODEL, BRAND, MANUFACTURER). The result of the first entry whose
     * fields all match is returned.
     */
    public static String getOverriddenString(Resources resources, int arrayId, String defaultValue) {
        for (String entry : resources.getStringArray(arrayId)) {
            int sep = entry.lastIndexOf(':');
            if (sep < 0)
                continue;
            boolean matches = true;
            for (String condition : entry.substring(0, sep).split(",")) {
                String[] kv = condition.split("=", 2);
                if (kv.length != 2 || !kv[1].equals(FractionUtils.getBuildValue(kv[0].trim()))) {
                    matches = false;
                    break;
                }
            }
            if (matches)
                return entry.substring(sep + 1);
        }
        return defaultValue;
    }

    public static boolean vibrate(Vibrator vibrator, int ms) {
        if (vibrator == null || !vibrator.hasVibrator())
            return false;
        vibrator.vibrate(ms);
        return true;
    }

    /**
     * Shows a dialog from the IME: it is attached to the keyboard's window, so it needs that
     * window's token. Returns false when there is no token yet.
     */
    public static boolean showDialogForIme(AlertDialog dialog, EthiopicIME ime) {
        IBinder token = ime != null ? ime.getWindowToken() : null;
        if (token == null)
            return false;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = token;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
        return dialog.isShowing();
    }

    public static Animator createPropertyAnimator(View target, String property, String type, long duration,
                                                  Animator.AnimatorListener listener, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, from, to);
        animator.setDuration(duration);
        if (listener != null)
            animator.addListener(listener);
        return animator;
    }

    // ---- colours ----

    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00ffffff);
    }

    /**
     * A lighter-weight version of the colour for small and secondary text.
     */
    public static int scaleAlpha(int color) {
        return withAlpha(color, Color.alpha(color) * 3 / 5);
    }

    public static int darkenColor(int color, int percent) {
        float f = (100 - percent) / 100f;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f),
                (int) (Color.blue(color) * f));
    }

    /**
     * Scales each channel up by the percentage, clamped to 255.
     */
    public static int scaleChannels(int color, int percent) {
        float f = (100 + percent) / 100f;
        return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * f)),
                Math.min(255, (int) (Color.green(color) * f)), Math.min(255, (int) (Color.blue(color) * f)));
    }

    /**
     * Moves the colour the given percentage towards middle grey.
     */
    public static int dimColor(int color, int percent) {
        int blended = androidx.core.graphics.ColorUtils.blendARGB(color, Color.GRAY, percent / 100f);
        return withAlpha(blended, Color.alpha(color));
    }

    /**
     * Moves the colour towards white by the fraction (0 to 1).
     */
    public static int brighten(int color, float fraction) {
        int blended = androidx.core.graphics.ColorUtils.blendARGB(color, Color.WHITE, fraction);
        return withAlpha(blended, Color.alpha(color));
    }

    /**
     * Adds the amount (-1 to 1) to the HSL lightness of the colour.
     */
    public static int adjustLightness(int color, float amount) {
        float[] hsl = new float[3];
        androidx.core.graphics.ColorUtils.colorToHSL(color, hsl);
        hsl[2] = Math.max(0f, Math.min(1f, hsl[2] + amount));
        return withAlpha(androidx.core.graphics.ColorUtils.HSLToColor(hsl), Color.alpha(color));
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int contrastTextColor(int background) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(withAlpha(background, 255)) > 0.5
                ? Color.BLACK : Color.WHITE;
    }

    /**
     * Keeps the foreground when it reads well on the background, else black or white.
     */
    public static int ensureContrast(int foreground, int background) {
        return ColorUtils.hasEnoughContrast(foreground, background) ? foreground : contrastTextColor(background);
    }

    // ---- drawables ----

    /**
     * A rounded key background: the colour, darker while pressed; with gradient, lighter at the
     * top.
     */
    public static Drawable createButtonDrawable(int color, boolean gradient, Context context) {
        float radius = dpToPx(4f, context.getResources());
        StateListDrawable states = new StateListDrawable();
        states.addState(PRESSED_STATE, roundRect(darkenColor(color, 20), gradient, radius, 0, 0));
        states.addState(new int[0], roundRect(color, gradient, radius, 0, 0));
        return states;
    }

    /**
     * A rounded tab background: the colour with a border of strokeDp while pressed, the colour
     * darkened by pressedDarkenPercent underneath; cornerRadiusPx rounds it (a large value gives a
     * pill).
     */
    public static Drawable createStateDrawable(int color, boolean gradient, Context context, int strokeDp,
                                               int pressedDarkenPercent, int cornerRadiusPx) {
        int stroke = dpToPx(strokeDp, context.getResources());
        StateListDrawable states = new StateListDrawable();
        states.addState(PRESSED_STATE, roundRect(darkenColor(color, pressedDarkenPercent), gradient,
                cornerRadiusPx, stroke, darkenColor(color, 2 * pressedDarkenPercent)));
        states.addState(new int[0], roundRect(color, gradient, cornerRadiusPx, 0, 0));
        return states;
    }

    private static GradientDrawable roundRect(int color, boolean gradient, float radius, int stroke, int strokeColor) {
        GradientDrawable d = gradient
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{brighten(color, 0.3f), color})
                : new GradientDrawable();
        if (!gradient)
            d.setColor(color);
        d.setCornerRadius(radius);
        if (stroke > 0)
            d.setStroke(stroke, strokeColor);
        return d;
    }

    /**
     * A vertical gradient from the colour lightened by the level (0 to 1) down to the colour.
     */
    public static Drawable createGradientBackground(int color, float level) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{brighten(color, level), color});
    }

    public static Drawable createSkinBackground(Skin skin) {
        return createGradientBackground(skin.backgroundColor, skin.gradientLevel);
    }

    /**
     * Draws the keyboard view with the skin into a bitmap the size of its layout params (the
     * previews are 720x480), background included.
     */
    public static Bitmap renderSkinBitmap(KeyboardViewBase view, Skin skin) {
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        ThemeActivity.applySkinBackground(view, skin);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- files and links ----

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String readAssetAsText(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    /**
     * A dictionary folder is usable when it holds at least one non-empty .dict file.
     */
    public static boolean isValidDictFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return false;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".dict") && f.length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Opens the store page of a package in the store app.
     */
    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---- device ----

    /**
     * The key the device check hands to TextNormalizer. It belongs to the hidden strings, so none
     * is given here.
     */
    public static String getEncodedValue() {
        return "";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }
}
