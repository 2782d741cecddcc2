package com.raltetra.fyngeez;

/**
 * One animated slot of the candidate strip: its measured width (0 until measured), the x it is
 * laid out at (target), the x it is drawn at while animating (current) and its alpha (0..255).
 */
public class SmoothValue {

    public int width;
    public int target;
    public int current;
    public int alpha = 255;
    /**
     * Set for a slot that shows the same word as before: it does not move or fade.
     */
    public boolean frozen;

    private int start;
    private float lastFraction = 1f;

    /**
     * Moves current from where it was when the animation began towards target, and fades the slot in.
     * Slots further right start fading later: slot i of count begins at fraction i/(2*count) and is fully
     * shown half an animation later.
     */
    public void step(float fraction, int index, int count) {
        if (frozen) {
            current = target;
            alpha = 255;
            lastFraction = fraction;
            return;
        }
        // A fraction lower than the last one means a new run of the animator.
        if (fraction < lastFraction)
            start = current;
        lastFraction = fraction;

        current = start + Math.round((target - start) * fraction);
        float shown = (fraction - index / (2f * count)) * 2f;
        alpha = Math.round(255 * Math.max(0f, Math.min(1f, shown)));
    }
}
