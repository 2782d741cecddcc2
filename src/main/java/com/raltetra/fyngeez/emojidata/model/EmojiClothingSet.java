/*
 * Holds the clothing emoji for EmojiCategoryIndex, which lists them after its Clothing header in
 * this array's order.
 */
package com.raltetra.fyngeez.emojidata.model;

/**
 * Clothing and accessories (Unicode emoji, one string each).
 */
public class EmojiClothingSet {
    /**
     * Each element is one whole emoji string of two or more chars. Keep each entry as a single
     * string and never split it.
     */
    public static final String[] emojis = {
            "\uD83D\uDC53", "\uD83D\uDD76\uFE0F", "\uD83D\uDC54", "\uD83D\uDC55", "\uD83D\uDC56", "\uD83E\uDDE3",
            "\uD83E\uDDE4", "\uD83E\uDDE5", "\uD83E\uDDE6", "\uD83D\uDC57", "\uD83D\uDC58", "\uD83D\uDC59",
            "\uD83D\uDC5A", "\uD83D\uDC5B", "\uD83D\uDC5C", "\uD83D\uDC5D", "\uD83D\uDECD\uFE0F", "\uD83C\uDF92",
            "\uD83D\uDC5E", "\uD83D\uDC5F", "\uD83D\uDC60", "\uD83D\uDC61", "\uD83D\uDC62", "\uD83D\uDC51",
            "\uD83D\uDC52", "\uD83C\uDFA9", "\uD83C\uDF93", "\uD83E\uDDE2", "\u26D1\uFE0F", "\uD83D\uDCFF",
            "\uD83D\uDC84", "\uD83D\uDC8D", "\uD83D\uDC8E", "\uD83C\uDF02", "\uD83D\uDCBC"
    };
}
