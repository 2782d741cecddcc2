/*
 * Wraps each text face from a private string array in an EmojiItem and exposes the results as a
 * public collection, which is filled once when the class is initialised.
 */
package com.raltetra.fyngeez.emojidata.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Emoji art (text faces), each at least 5 UTF-16 units long so a pick is never kept as a recent.
 */
public class EmojiArtItems {
    /**
     * Each string is one entry. A doubled backslash in the source is a single backslash char in
     * the face, and some faces contain spaces.
     */
    private static final String[] ART = {
            "\u00AF\\_(\u30C4)_/\u00AF",
            "(\u256F\u00B0\u25A1\u00B0)\u256F\uFE35 \u253B\u2501\u253B",
            "\u252C\u2500\u252C\u30CE( \u00BA _ \u00BA\u30CE)",
            "( \u0361\u00B0 \u035C\u0296 \u0361\u00B0)",
            "\u0295\u2022\u1D25\u2022\u0294",
            "(\u0CA0_\u0CA0)",
            "(\u3065\uFF61\u25D5\u203F\u203F\u25D5\uFF61)\u3065",
            "(\u1D54\u1D25\u1D54)",
            "\u266A~ \u1555(\u141B)\u1557",
            "\u30FD(\u2022\u203F\u2022)\u30CE",
            "(\u00AC\u203F\u00AC)",
            "(\u273F\u25E0\u203F\u25E0)",
            "(\u2022_\u2022) ( \u2022_\u2022)>\u2310\u25A0-\u25A0 (\u2310\u25A0_\u25A0)",
            "\\(^o^)/",
            "(^_^)/",
            "(T_T)",
            "(>_<)",
            "(-_-) zzZ",
            "( \u02D8 \u00B3\u02D8)\u2665",
            "<(^_^)>",
            "(o^^)o",
            "(~_^)",
            "(^_-)-\u2606",
            "(=^\uFF65\u03C9\uFF65^=)",
            "(\uFF61\u2665\u203F\u2665\uFF61)",
            "(\u30CE\u0CA0\u76CA\u0CA0)\u30CE\u5F61\u253B\u2501\u253B",
            "\u1566(\u00F2_\u00F3\u02C7)\u1564",
            "(\u2299_\u2609)",
            "\u00AF\\(\u00B0_o)/\u00AF",
            "(\u261E\uFF9F\u30EE\uFF9F)\u261E"
    };

    /**
     * Gets its empty list before the static block runs, because static initialisers run in source
     * order. The block then adds one item per ART string, in the same order.
     */
    public static final Collection<EmojiItem> emojis = new ArrayList<>();

    static {
        for (String art : ART) {
            emojis.add(new EmojiItem(art));
        }
    }
}
