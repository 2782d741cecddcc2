package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Full-window layer that hosts the key previews, the mini keyboard and the gesture trail. Children
 * are placed by their margins in window coordinates (KeyPreviewManager computes them that way), so
 * the layer takes out its own window offset when it is not at the window's origin. It has no
 * background and takes no touches itself.
 */
public class DrawingPreviewPlacerView extends FrameLayout {
    private final int[] keyboardOrigin = new int[2];
    private final int[] ownLocation = new int[2];

    /**
     * The set is the keyboard view's; none of its attributes (id, background) apply to this layer.
     */
    public DrawingPreviewPlacerView(Context context, AttributeSet attrs) {
        super(context);
    }

    /**
     * Records the keyboard view's window origin; the size is not needed here.
     */
    public void updateTransform(int[] windowLoc, int width, int height) {
        keyboardOrigin[0] = windowLoc[0];
        keyboardOrigin[1] = windowLoc[1];
    }

    /**
     * The keyboard view's window origin, for drawing in its coordinates (the gesture trail).
     */
    public int[] getKeyboardOrigin() {
        return keyboardOrigin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getLocationInWindow(ownLocation);
        if (ownLocation[0] != 0 || ownLocation[1] != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(-ownLocation[0]);
                getChildAt(i).offsetTopAndBottom(-ownLocation[1]);
            }
        }
    }
}
