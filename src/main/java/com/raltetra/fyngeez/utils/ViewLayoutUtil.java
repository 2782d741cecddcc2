/*
 * Each setter reads the current layout params, changes them in place and sets the same object back
 * on the window or view so the change is applied. The width and height setters skip the write when
 * the value already matches, so an unchanged value triggers no layout pass.
 */
package com.raltetra.fyngeez.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Small setters for window and view layout params.
 */
public final class ViewLayoutUtil {

    private ViewLayoutUtil() {
    }

    /**
     * A null attributes object leaves the window as it is, and setAttributes runs only when the
     * width actually differs.
     */
    public static void updateLayoutWidth(Window window, int width) {
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp != null && lp.width != width) {
            lp.width = width;
            window.setAttributes(lp);
        }
    }

    /**
     * A null view, or a view with no layout params yet, is left as it is.
     */
    public static void updateLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view != null ? view.getLayoutParams() : null;
        if (lp != null && lp.height != height) {
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }

    public static void updateLayoutGravity(View view, int gravity) {
        ViewGroup.LayoutParams lp = view != null ? view.getLayoutParams() : null;
        // Only LinearLayout and FrameLayout params carry a gravity field, so params of any other
        // parent type are left untouched without error.
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
            view.setLayoutParams(lp);
        } else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Places the view at (x, y) inside its parent by margins, with the given size.
     */
    public static void setLayoutSizeAndMargins(View view, int x, int y, int width, int height) {
        // Unlike the other setters, this one needs a non-null view. Params without margins are
        // left unchanged, and the right and bottom margins are reset to 0.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = width;
            mlp.height = height;
            mlp.setMargins(x, y, 0, 0);
            view.setLayoutParams(mlp);
        }
    }
}
