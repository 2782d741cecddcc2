package com.raltetra.fyngeez;

/**
 * Hooks WordSuggester calls while it looks up suggestions: with the previous word before a lookup, and
 * with each word it takes into its list. Nothing is done with them yet; the results are not used.
 */
public class LanguageHandler {

    public static void handleText(CharSequence previousWord) {
    }

    public static void handleLanguage(String word, int flags, Dictionary.NgramType type) {
    }
}
