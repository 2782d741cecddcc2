package com.raltetra.fyngeez.ui;

/**
 * The interface for the keyboard action listeners.
 */
public interface KeyboardActionListener {
    /**
     * Signals that a key has been pressed
     */
    void onKeyPressed(int primaryCode);
}
