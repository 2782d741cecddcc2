/*
 * Maps a touch point to keys of a KeyboardLayout: computeKeys stores the layout and caches its key
 * array, setOffset shifts later coordinates through toLocalX and toLocalY, and subclasses
 * implement the nearest-key searches over getKeys.
 */
package com.raltetra.fyngeez.ui;

import java.util.Arrays;

public abstract class KeyDetector {

    protected KeyboardLayout layout;
    private KeyboardKey[] keys = new KeyboardKey[0];
    private int offsetX;
    private int offsetY;
    /**
     * Sized by calling the subclass's getKeyIndexCount while the superclass fields are
     * initialised, before any subclass field is set, so that method must not read subclass state.
     */
    private final int[] keyIndices = new int[getKeyIndexCount()];

    protected KeyDetector() {
    }

    /**
     * Computes maximum size of the array that can contain all nearest keys.
     * @return Size of the array that can contain all nearest keys.
     */
    protected abstract int getKeyIndexCount();

    public abstract int getNearestKey(float x, float y, int[] keysAround);

    public abstract int getNearestKeys(int x, int y, int[] keysAround, boolean multiple);

    public int[] getKeyIndices() {
        // Returns the same array on every call, reset to -1, so a caller must finish with it
        // before the next call.
        Arrays.fill(keyIndices, -1);
        return keyIndices;
    }

    public KeyboardKey[] computeKeys(KeyboardLayout shape, final KeyboardKey owner) {
        layout = shape;
        if(layout == null) {
            keys = new KeyboardKey[0];
            return keys;
        }
        keys = layout.getKeys();
        return keys;
    }

    public KeyboardKey[] getKeys() {
        return keys;
    }

    public void setOffset(float x, float y) {
        offsetX = (int) x;
        offsetY = (int) y;
    }

    protected float toLocalX(float x) {
        return x + offsetX;
    }

    protected float toLocalY(float y) {
        return y + offsetY;
    }

}
