package com.raltetra.fyngeez.utils;

public final class KeyMapper {

    private KeyMapper() {
    }

    /**
     * The text of one key code, a Unicode code point.
     */
    public static CharSequence toText(int code) {
        return new String(Character.toChars(code));
    }
}
