/*
 * Builds one flat list of standard emoji for the picker, grouped by category, plus an array giving
 * where each category begins, once when the class is initialised. Eleven category names are paired
 * by index with eleven string arrays: six come from the per-category set classes and five are
 * declared here. The static block walks the pairs in order, records the list's current size as the
 * category start, then appends a header item followed by every string of that set.
 */
package com.raltetra.fyngeez.emojidata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * All standard emoji in one list: for each category a header item ("  Name", two leading spaces)
 * followed by the category's emoji. categoryStarts[i] is the index of category i's header.
 */
public class EmojiCategoryIndex {
    /**
     * Filled only by the static block below, and its order is the display order: header of
     * category 0, its emoji, header of category 1, and so on. Once loaded, its size is 11 headers
     * plus the sum of all eleven set lengths.
     */
    public static final List<EmojiItem> emojis = new ArrayList<>();
    /**
     * Final and assigned exactly once in the static block, with one slot per name. Because each
     * header is itself a list item, categoryStarts[i + 1] always equals categoryStarts[i] + 1 +
     * sets[i].length; for example, if the first set held 3 strings, the starts would begin 0, 4.
     * Element 0 is always 0, since the list starts empty.
     */
    public static final int[] categoryStarts;

    /**
     * Category arrays kept in this class rather than in their own set classes, and reachable only
     * through the built list because they are private. They must stay above the static block:
     * static initialisers run in source order, so placing the block first would make it see null
     * arrays and fail in the for-each.
     */
    private static final String[] SPORT = {
            "\u26BD", "\uD83C\uDFC0", "\uD83C\uDFC8", "\u26BE", "\uD83C\uDFBE", "\uD83C\uDFD0", "\uD83C\uDFC9",
            "\uD83C\uDFB1", "\uD83C\uDFD3", "\uD83C\uDFF8", "\uD83E\uDD45", "\uD83C\uDFD2", "\uD83C\uDFD1",
            "\uD83C\uDFCF", "\u26F3", "\uD83C\uDFF9", "\uD83C\uDFA3", "\uD83E\uDD4A", "\uD83E\uDD4B",
            "\u26F8\uFE0F", "\uD83C\uDFBF", "\u26F7\uFE0F", "\uD83C\uDFC2", "\uD83C\uDFCB\uFE0F", "\uD83E\uDD3A",
            "\uD83E\uDD3C", "\uD83E\uDD38", "\uD83C\uDFCC\uFE0F", "\uD83C\uDFC7", "\uD83C\uDFC4", "\uD83C\uDFCA",
            "\uD83E\uDD3D", "\uD83D\uDEA3", "\uD83D\uDEB4", "\uD83D\uDEB5", "\uD83C\uDFC6", "\uD83E\uDD47",
            "\uD83E\uDD48", "\uD83E\uDD49", "\uD83C\uDFC5", "\uD83C\uDF96\uFE0F", "\uD83C\uDFF5\uFE0F",
            "\uD83C\uDF97\uFE0F", "\uD83C\uDFAB", "\uD83C\uDF9F\uFE0F", "\uD83C\uDFAA", "\uD83C\uDFAD",
            "\uD83C\uDFA8", "\uD83C\uDFAC", "\uD83C\uDFA4", "\uD83C\uDFA7", "\uD83C\uDFBC", "\uD83C\uDFB9",
            "\uD83E\uDD41", "\uD83C\uDFB7", "\uD83C\uDFBA", "\uD83C\uDFB8", "\uD83C\uDFBB", "\uD83C\uDFB2",
            "\uD83C\uDFAF", "\uD83C\uDFB3", "\uD83C\uDFAE", "\uD83C\uDFB0"
    };

    /**
     * Same format as the other sets: each element is one emoji as a String, some two chars long
     * and some longer, so an entry must never be split or treated as a single char.
     */
    private static final String[] TRAVEL = {
            "\uD83D\uDE97", "\uD83D\uDE95", "\uD83D\uDE99", "\uD83D\uDE8C", "\uD83D\uDE8E", "\uD83C\uDFCE\uFE0F",
            "\uD83D\uDE93", "\uD83D\uDE91", "\uD83D\uDE92", "\uD83D\uDE90", "\uD83D\uDE9A", "\uD83D\uDE9B",
            "\uD83D\uDE9C", "\uD83D\uDEF4", "\uD83D\uDEB2", "\uD83D\uDEF5", "\uD83C\uDFCD\uFE0F", "\uD83D\uDEA8",
            "\uD83D\uDE94", "\uD83D\uDE8D", "\uD83D\uDE98", "\uD83D\uDE96", "\uD83D\uDEA1", "\uD83D\uDEA0",
            "\uD83D\uDE9F", "\uD83D\uDE83", "\uD83D\uDE8B", "\uD83D\uDE9E", "\uD83D\uDE9D", "\uD83D\uDE84",
            "\uD83D\uDE85", "\uD83D\uDE88", "\uD83D\uDE82", "\uD83D\uDE86", "\uD83D\uDE87", "\uD83D\uDE8A",
            "\uD83D\uDE89", "\uD83D\uDE81", "\uD83D\uDEE9\uFE0F", "\u2708\uFE0F", "\uD83D\uDEEB", "\uD83D\uDEEC",
            "\uD83D\uDE80", "\uD83D\uDEF0\uFE0F", "\uD83D\uDCBA", "\uD83D\uDEF6", "\u26F5", "\uD83D\uDEE5\uFE0F",
            "\uD83D\uDEA4", "\uD83D\uDEF3\uFE0F", "\u26F4\uFE0F", "\uD83D\uDEA2", "\u2693", "\uD83D\uDEA7",
            "\u26FD", "\uD83D\uDE8F", "\uD83D\uDEA6", "\uD83D\uDEA5", "\uD83D\uDDFA\uFE0F", "\uD83D\uDDFF",
            "\uD83D\uDDFD", "\u26F2", "\uD83D\uDDFC", "\uD83C\uDFF0", "\uD83C\uDFEF", "\uD83C\uDFDF\uFE0F",
            "\uD83C\uDFA1", "\uD83C\uDFA2", "\uD83C\uDFA0", "\u26F1\uFE0F", "\uD83C\uDFD6\uFE0F",
            "\uD83C\uDFDD\uFE0F", "\u26F0\uFE0F", "\uD83C\uDFD4\uFE0F", "\uD83D\uDDFB", "\uD83C\uDF0B",
            "\uD83C\uDFDC\uFE0F", "\uD83C\uDFD5\uFE0F", "\u26FA", "\uD83C\uDFE0"
    };

    /**
     * Each string becomes one EmojiItem in the list, in this order, after the Objects header.
     */
    private static final String[] OBJECTS = {
            "\u231A", "\uD83D\uDCF1", "\uD83D\uDCF2", "\uD83D\uDCBB", "\u2328\uFE0F", "\uD83D\uDDA5\uFE0F",
            "\uD83D\uDDA8\uFE0F", "\uD83D\uDDB1\uFE0F", "\uD83D\uDCBD", "\uD83D\uDCBE", "\uD83D\uDCBF",
            "\uD83D\uDCC0", "\uD83D\uDCFC", "\uD83D\uDCF7", "\uD83D\uDCF8", "\uD83D\uDCF9", "\uD83C\uDFA5",
            "\uD83D\uDCFD\uFE0F", "\uD83C\uDF9E\uFE0F", "\uD83D\uDCDE", "\u260E\uFE0F", "\uD83D\uDCDF",
            "\uD83D\uDCE0", "\uD83D\uDCFA", "\uD83D\uDCFB", "\uD83C\uDF99\uFE0F", "\u23F1\uFE0F", "\u23F2\uFE0F",
            "\u23F0", "\uD83D\uDD70\uFE0F", "\u231B", "\u23F3", "\uD83D\uDCE1", "\uD83D\uDD0B", "\uD83D\uDD0C",
            "\uD83D\uDCA1", "\uD83D\uDD26", "\uD83D\uDD6F\uFE0F", "\uD83D\uDDD1\uFE0F", "\uD83D\uDEE2\uFE0F",
            "\uD83D\uDCB8", "\uD83D\uDCB5", "\uD83D\uDCB4", "\uD83D\uDCB6", "\uD83D\uDCB7", "\uD83D\uDCB0",
            "\uD83D\uDCB3", "\u2696\uFE0F", "\uD83D\uDD27", "\uD83D\uDD28", "\u2692\uFE0F", "\uD83D\uDEE0\uFE0F",
            "\u26CF\uFE0F", "\uD83D\uDD29", "\u2699\uFE0F", "\u26D3\uFE0F", "\uD83D\uDD2B", "\uD83D\uDCA3",
            "\uD83D\uDD2A", "\uD83D\uDDE1\uFE0F", "\u2694\uFE0F", "\uD83D\uDEE1\uFE0F", "\uD83D\uDEAC",
            "\u26B0\uFE0F", "\u26B1\uFE0F", "\uD83C\uDFFA", "\uD83D\uDD2E", "\uD83D\uDCFF", "\uD83D\uDC88",
            "\u2697\uFE0F", "\uD83D\uDD2D", "\uD83D\uDD2C", "\uD83D\uDD73\uFE0F", "\uD83D\uDC8A", "\uD83D\uDC89",
            "\uD83C\uDF21\uFE0F", "\uD83D\uDEBD", "\uD83D\uDEB0", "\uD83D\uDEBF", "\uD83D\uDEC1"
    };

    /**
     * Appended after the Symbols header, which is at index 9 in names.
     */
    private static final String[] SYMBOLS = {
            "\u2764\uFE0F", "\uD83E\uDDE1", "\uD83D\uDC9B", "\uD83D\uDC9A", "\uD83D\uDC99", "\uD83D\uDC9C",
            "\uD83D\uDDA4", "\uD83D\uDC94", "\u2763\uFE0F", "\uD83D\uDC95", "\uD83D\uDC9E", "\uD83D\uDC93",
            "\uD83D\uDC97", "\uD83D\uDC96", "\uD83D\uDC98", "\uD83D\uDC9D", "\uD83D\uDC9F", "\u262E\uFE0F",
            "\u271D\uFE0F", "\u262A\uFE0F", "\uD83D\uDD49\uFE0F", "\u2638\uFE0F", "\u2721\uFE0F", "\uD83D\uDD2F",
            "\uD83D\uDD4E", "\u262F\uFE0F", "\u2626\uFE0F", "\uD83D\uDED0", "\u26CE", "\u2648", "\u2649", "\u264A",
            "\u264B", "\u264C", "\u264D", "\u264E", "\u264F", "\u2650", "\u2651", "\u2652", "\u2653",
            "\uD83C\uDD94", "\u269B\uFE0F", "\uD83C\uDE51", "\u2622\uFE0F", "\u2623\uFE0F", "\uD83D\uDCF4",
            "\uD83D\uDCF3", "\uD83C\uDE36", "\uD83C\uDE1A", "\uD83C\uDE38", "\uD83C\uDE3A", "\uD83C\uDE37\uFE0F",
            "\u2734\uFE0F", "\uD83C\uDD9A", "\uD83D\uDCAE", "\uD83C\uDE50", "\u3299\uFE0F", "\u3297\uFE0F",
            "\uD83C\uDE34", "\uD83C\uDE35", "\uD83C\uDE39", "\uD83C\uDE32", "\uD83C\uDD70\uFE0F",
            "\uD83C\uDD71\uFE0F", "\uD83C\uDD8E", "\uD83C\uDD91", "\uD83C\uDD7E\uFE0F", "\uD83C\uDD98", "\u274C",
            "\u2B55", "\uD83D\uDED1", "\u26D4", "\uD83D\uDCDB", "\uD83D\uDEAB", "\uD83D\uDCAF", "\uD83D\uDCA2",
            "\u2668\uFE0F", "\uD83D\uDEB7", "\uD83D\uDEAF"
    };

    /**
     * The last set, so its entries run to the end of the list. The end of category i is the next
     * category's start, and for this last category it is emojis.size().
     */
    private static final String[] FLAGS = {
            "\uD83C\uDFF3\uFE0F", "\uD83C\uDFF4", "\uD83C\uDFC1", "\uD83D\uDEA9",
            "\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08", "\uD83C\uDDEA\uD83C\uDDF9", "\uD83C\uDDEA\uD83C\uDDF7",
            "\uD83C\uDDE9\uD83C\uDDEF", "\uD83C\uDDF8\uD83C\uDDF4", "\uD83C\uDDF8\uD83C\uDDE9",
            "\uD83C\uDDF8\uD83C\uDDF8", "\uD83C\uDDF0\uD83C\uDDEA", "\uD83C\uDDFA\uD83C\uDDEC",
            "\uD83C\uDDF9\uD83C\uDDFF", "\uD83C\uDDF7\uD83C\uDDFC", "\uD83C\uDDEA\uD83C\uDDEC",
            "\uD83C\uDDF1\uD83C\uDDFE", "\uD83C\uDDF9\uD83C\uDDF3", "\uD83C\uDDE9\uD83C\uDDFF",
            "\uD83C\uDDF2\uD83C\uDDE6", "\uD83C\uDDF3\uD83C\uDDEC", "\uD83C\uDDEC\uD83C\uDDED",
            "\uD83C\uDDF8\uD83C\uDDF3", "\uD83C\uDDE8\uD83C\uDDF2", "\uD83C\uDDE8\uD83C\uDDE9",
            "\uD83C\uDDE6\uD83C\uDDF4", "\uD83C\uDDFF\uD83C\uDDE6", "\uD83C\uDDFF\uD83C\uDDFC",
            "\uD83C\uDDFF\uD83C\uDDF2", "\uD83C\uDDF2\uD83C\uDDFF", "\uD83C\uDDF2\uD83C\uDDEC",
            "\uD83C\uDDF8\uD83C\uDDE6", "\uD83C\uDDE6\uD83C\uDDEA", "\uD83C\uDDFE\uD83C\uDDEA",
            "\uD83C\uDDEE\uD83C\uDDF1", "\uD83C\uDDF9\uD83C\uDDF7", "\uD83C\uDDEE\uD83C\uDDF3",
            "\uD83C\uDDF5\uD83C\uDDF0", "\uD83C\uDDE8\uD83C\uDDF3", "\uD83C\uDDEF\uD83C\uDDF5",
            "\uD83C\uDDF0\uD83C\uDDF7", "\uD83C\uDDE6\uD83C\uDDFA", "\uD83C\uDDF3\uD83C\uDDFF",
            "\uD83C\uDDF7\uD83C\uDDFA", "\uD83C\uDDFA\uD83C\uDDE6", "\uD83C\uDDF5\uD83C\uDDF1",
            "\uD83C\uDDE9\uD83C\uDDEA", "\uD83C\uDDEB\uD83C\uDDF7", "\uD83C\uDDEE\uD83C\uDDF9",
            "\uD83C\uDDEA\uD83C\uDDF8", "\uD83C\uDDF5\uD83C\uDDF9", "\uD83C\uDDF3\uD83C\uDDF1",
            "\uD83C\uDDE7\uD83C\uDDEA", "\uD83C\uDDE8\uD83C\uDDED", "\uD83C\uDDE6\uD83C\uDDF9",
            "\uD83C\uDDF8\uD83C\uDDEA", "\uD83C\uDDF3\uD83C\uDDF4", "\uD83C\uDDE9\uD83C\uDDF0",
            "\uD83C\uDDEB\uD83C\uDDEE", "\uD83C\uDDEE\uD83C\uDDEA", "\uD83C\uDDEC\uD83C\uDDE7",
            "\uD83C\uDDFA\uD83C\uDDF8", "\uD83C\uDDE8\uD83C\uDDE6", "\uD83C\uDDF2\uD83C\uDDFD",
            "\uD83C\uDDE7\uD83C\uDDF7", "\uD83C\uDDE6\uD83C\uDDF7", "\uD83C\uDDE8\uD83C\uDDF1",
            "\uD83C\uDDE8\uD83C\uDDF4"
    };

    static {
        // Header labels. A label's position must match its set's position in sets below, because
        // both arrays are read with the same index i.
        String[] names = {"Smileys", "People", "Clothing", "Animals", "Nature", "Food", "Sport", "Travel",
                "Objects", "Symbols", "Flags"};
        // Reading another class's emojis array here triggers that class's own static
        // initialisation first, so its array is complete when it is copied. If sets were shorter
        // than names, sets[i] would throw ArrayIndexOutOfBoundsException during class
        // initialisation; if it were longer, the extra arrays would be skipped without notice.
        String[][] sets = {EmojiSmileySet.emojis, EmojiPeopleSet.emojis, EmojiClothingSet.emojis,
                EmojiAnimalSet.emojis, EmojiNatureSet.emojis, EmojiFoodSet.emojis, SPORT, TRAVEL, OBJECTS,
                SYMBOLS, FLAGS};
        // Sized from names, not sets, so names decides how many categories there are.
        categoryStarts = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Taken before the header is added, so the recorded index points at the header, not at
            // the category's first emoji, which is the next index.
            categoryStarts[i] = emojis.size();
            // The two leading spaces are part of the item's text; the label itself comes from
            // names[i].
            emojis.add(new EmojiItem("  " + names[i]));
            for (String emoji : sets[i]) {
                // One item per string, with no filtering of duplicates or empty strings.
                emojis.add(new EmojiItem(emoji));
            }
        }
    }
}
