/*
 * Holds a static table of plant, sky and weather emoji strings, read directly through the array.
 */
package com.raltetra.fyngeez.emojidata.model;

/**
 * Plants, sky and weather (Unicode emoji, one string each).
 */
public class EmojiNatureSet {
    public static final String[] emojis = {
            "\uD83C\uDF35", "\uD83C\uDF84", "\uD83C\uDF32", "\uD83C\uDF33", "\uD83C\uDF34", "\uD83C\uDF31",
            "\uD83C\uDF3F", "\u2618\uFE0F", "\uD83C\uDF40", "\uD83C\uDF8D", "\uD83C\uDF8B", "\uD83C\uDF43",
            "\uD83C\uDF42", "\uD83C\uDF41", "\uD83C\uDF44", "\uD83C\uDF3E", "\uD83D\uDC90", "\uD83C\uDF37",
            "\uD83C\uDF39", "\uD83E\uDD40", "\uD83C\uDF3B", "\uD83C\uDF3C", "\uD83C\uDF38", "\uD83C\uDF3A",
            "\uD83C\uDF0E", "\uD83C\uDF0D", "\uD83C\uDF0F", "\uD83C\uDF15", "\uD83C\uDF16", "\uD83C\uDF17",
            "\uD83C\uDF18", "\uD83C\uDF11", "\uD83C\uDF12", "\uD83C\uDF13", "\uD83C\uDF14", "\uD83C\uDF19",
            "\uD83C\uDF1A", "\uD83C\uDF1D", "\uD83C\uDF1E", "\u2B50", "\uD83C\uDF1F", "\u2728", "\u26A1",
            "\uD83D\uDD25", "\uD83D\uDCA5", "\u2604\uFE0F", "\u2600\uFE0F", "\uD83C\uDF24\uFE0F", "\u26C5",
            "\uD83C\uDF25\uFE0F", "\u2601\uFE0F", "\uD83C\uDF26\uFE0F", "\uD83C\uDF08", "\uD83C\uDF27\uFE0F",
            "\u26C8\uFE0F", "\uD83C\uDF29\uFE0F", "\uD83C\uDF28\uFE0F", "\u2603\uFE0F", "\u26C4", "\u2744\uFE0F",
            "\uD83C\uDF2C\uFE0F", "\uD83D\uDCA8", "\uD83C\uDF2A\uFE0F", "\uD83C\uDF2B\uFE0F", "\uD83C\uDF0A",
            "\uD83D\uDCA7", "\uD83D\uDCA6", "\u2614"
    };
}
