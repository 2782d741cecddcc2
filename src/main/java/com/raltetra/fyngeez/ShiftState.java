package com.raltetra.fyngeez;

/**
 * Tracks the shift state of the soft keyboard.
 */
public class ShiftState {
    private int state = 0;

    public boolean isLocked() {
        return state == LOCKED;
    }

    /**
     * Locks shift if it is in the pending state.
     */
    public void onRelease() {
        // Only the pending state (1) becomes LOCKED; state 0 and LOCKED are left as they are.
        if (state == 1) {
            state = LOCKED;
        }
    }

    /**
     * Call when shift should be set to its initial state.
     */
    public void reset() {
        state = 0;
    }

    private static final int LOCKED = 2;
}
