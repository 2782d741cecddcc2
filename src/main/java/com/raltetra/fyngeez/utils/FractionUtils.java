/*
 * Provides two static helpers. One looks up four android.os.Build fields by name from a map filled
 * once by the static initializer. The other reads a fraction attribute from a TypedArray and falls
 * back to a default when the attribute is missing or not a fraction.
 */
package com.raltetra.fyngeez.utils;

import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import java.util.HashMap;

public final class FractionUtils {
    private static final HashMap<String, String> extraProperties = new HashMap<>();
    /**
     * Names and values alternate: each even index is a name and the odd index after it is that
     * Build value.
     */
    private static final String[] buildInfoKeys = new String[]{"HARDWARE", Build.HARDWARE, "MODEL", Build.MODEL, "BRAND", Build.BRAND, "MANUFACTURER", Build.MANUFACTURER};
    private static final HashMap<String, String> buildInfoMap = new HashMap<>();

    static {
        // The loop runs over half the array length, so eight entries give four map pairs.
        for (int i = 0; i < buildInfoKeys.length / 2; i++) {
            String k = buildInfoKeys[i * 2];
            String v = buildInfoKeys[i * 2 + 1];
            buildInfoMap.put(k, v);
        }
    }

    /**
     * The value of one Build field by its name (HARDWARE, MODEL, BRAND or MANUFACTURER), or null.
     */
    public static String getBuildValue(String key) {
        return buildInfoMap.get(key);
    }

    public static float getFraction(TypedArray typedArray, int index, float defaultValue) {
        TypedValue value = typedArray.peekValue(index);
        if (value == null || !isFraction(value)) {
            return defaultValue;
        }

        // With base and pbase both 1, the raw fraction comes back: "50%" and "50%p" both give 0.5.
        return typedArray.getFraction(index, /*base=*/1, /*pbase=*/1, defaultValue);
    }

    public static boolean isFraction(TypedValue value) {
        return value.type == TypedValue.TYPE_FRACTION;
    }


    /**
     * The message is the comment, a colon and a space, then the method name: "bad value" and
     * "load" give "bad value: load".
     */
    static class UtilityException extends Exception {

        public UtilityException(String comment, String method) {
            this(comment, method, null);
        }

        public UtilityException(String comment, String method, Throwable cause) {
            super(comment + ": " + method, cause);
        }
    }
}
