/*
 * Holds a static table of people, gesture and body-part emoji strings, read directly through the
 * array.
 */
package com.raltetra.fyngeez.emojidata.model;

/**
 * People, gestures and body parts (Unicode emoji, one string each).
 */
public class EmojiPeopleSet {
    public static final String[] emojis = {
            "\uD83D\uDC4B", "\uD83E\uDD1A", "\u270B", "\uD83D\uDD96", "\uD83D\uDC4C", "\u270C\uFE0F",
            "\uD83E\uDD1E", "\uD83E\uDD18", "\uD83E\uDD19", "\uD83D\uDC48", "\uD83D\uDC49", "\uD83D\uDC46",
            "\uD83D\uDC47", "\u261D\uFE0F", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4A", "\u270A",
            "\uD83E\uDD1B", "\uD83E\uDD1C", "\uD83D\uDC4F", "\uD83D\uDE4C", "\uD83D\uDC50", "\uD83D\uDE4F",
            "\u270D\uFE0F", "\uD83D\uDC85", "\uD83E\uDD33", "\uD83D\uDCAA", "\uD83D\uDC42", "\uD83D\uDC43",
            "\uD83D\uDC40", "\uD83D\uDC45", "\uD83D\uDC44", "\uD83D\uDC76", "\uD83D\uDC66", "\uD83D\uDC67",
            "\uD83D\uDC68", "\uD83D\uDC69", "\uD83D\uDC71", "\uD83D\uDC74", "\uD83D\uDC75", "\uD83D\uDC72",
            "\uD83D\uDC73", "\uD83D\uDC6E", "\uD83D\uDC77", "\uD83D\uDC82", "\uD83D\uDC78", "\uD83E\uDD34",
            "\uD83D\uDC70", "\uD83E\uDD35", "\uD83E\uDD30", "\uD83C\uDF85", "\uD83E\uDD36", "\uD83D\uDE4B",
            "\uD83D\uDE47", "\uD83E\uDD26", "\uD83E\uDD37", "\uD83D\uDC86", "\uD83D\uDC87", "\uD83D\uDEB6",
            "\uD83C\uDFC3", "\uD83D\uDC83", "\uD83D\uDD7A", "\uD83D\uDC6B", "\uD83D\uDC6C", "\uD83D\uDC6D",
            "\uD83D\uDC8F", "\uD83D\uDC91", "\uD83D\uDC6A", "\uD83D\uDC4D\uD83C\uDFFB", "\uD83D\uDC4D\uD83C\uDFFD",
            "\uD83D\uDC4D\uD83C\uDFFF", "\uD83D\uDC4B\uD83C\uDFFE",
            "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
    };
}
