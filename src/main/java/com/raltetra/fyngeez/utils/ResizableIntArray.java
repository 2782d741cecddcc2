package com.raltetra.fyngeez.utils;

import java.util.Arrays;

/**
 * A growable array of ints, one column of IndexedBuffers.
 */
public final class ResizableIntArray {
    private int[] values;
    private int length;

    public ResizableIntArray(int capacity) {
        values = new int[Math.max(1, capacity)];
    }

    private void ensureCapacity(int minimum) {
        if (minimum > values.length)
            values = Arrays.copyOf(values, Math.max(minimum, values.length * 2));
    }

    public void append(int value) {
        ensureCapacity(length + 1);
        values[length++] = value;
    }

    public int size() {
        return length;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, length);
    }

    /**
     * Empties the array and gives it a fresh buffer of the capacity.
     */
    public void resetTo(int capacity) {
        values = new int[Math.max(1, capacity)];
        length = 0;
    }

    public void copyFrom(ResizableIntArray that) {
        values = Arrays.copyOf(that.values, Math.max(1, that.length));
        length = that.length;
    }

    /**
     * Appends len values of src, starting at its index start.
     */
    public void copyRange(ResizableIntArray src, int start, int len) {
        ensureCapacity(length + len);
        System.arraycopy(src.values, start, values, length, len);
        length += len;
    }

    /**
     * Writes the value into len slots from index start, growing the array when they reach past its
     * end.
     */
    public void fill(int value, int start, int len) {
        ensureCapacity(start + len);
        Arrays.fill(values, start, start + len, value);
        length = Math.max(length, start + len);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
