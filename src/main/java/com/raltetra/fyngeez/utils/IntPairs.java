package com.raltetra.fyngeez.utils;

/**
 * Two int values that stand together.
 */
public final class IntPairs {

    /** Get the first value of the pair. */
    public static int getFirst(int[] p) {
        return p[0];
    }

    /** Get the second value of the pair. */
    public static int getSecond(int[] p) {
        return p[1];
    }

    /** Copy pair src into dst. */
    public static void copy(int[] dst, int[] src) {
        // Both arrays need length of at least 2. src and dst may be the same array.
        dst[0] = src[0];
        dst[1] = src[1];
    }

    /** Creates a new int pair. */
    public static int[] create() {
        // Both values start at 0.
        return new int[2];
    }

}
