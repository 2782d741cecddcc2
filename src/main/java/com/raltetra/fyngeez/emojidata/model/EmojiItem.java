package com.raltetra.fyngeez.emojidata.model;

/**
 * One emoji, Ge'ez character or art string. A text starting with two spaces is a category header.
 * Two items are equal when their texts are.
 */
public class EmojiItem {
    private final String text;

    public EmojiItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmojiItem && (text == null ? ((EmojiItem) o).text == null : text.equals(((EmojiItem) o).text));
    }

    @Override
    public int hashCode() {
        return text == null ? 0 : text.hashCode();
    }
}
