package com.raltetra.fyngeez;

import java.text.Normalizer;

/**
 * Folds a char to the form used when words are compared loosely: lower case, Latin accents removed,
 * and a Ge'ez syllable to the first order of its family (ሉ, ሊ, ላ ... all fold to ለ).
 */
public class CharNormalizer {

    public static char normalize(char c) {
        // Ge'ez syllables come in rows of 8 orders, from U+1200 up to U+1357.
        if (c >= 0x1200 && c < 0x1358)
            return (char) (0x1200 + ((c - 0x1200) & ~7));

        c = Character.toLowerCase(c);
        if (c < 0xc0)
            return c;

        // The base letter comes first in the decomposed form; the combining marks follow it.
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return Character.toLowerCase(decomposed.charAt(0));
    }
}
