package com.raltetra.fyngeez;

/**
 * Names the preference that stores which arrangement (variant) of a layout the user picked.
 */
public class LayoutVariant {

    /**
     * The int preference key for the named layout's variant, e.g. "qwerty_layout_variant".
     */
    public static String appendLayoutVariant(String keyboardName) {
        return keyboardName + "_layout_variant";
    }
}
