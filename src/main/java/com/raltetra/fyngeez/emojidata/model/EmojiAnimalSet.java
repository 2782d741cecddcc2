/*
 * Holds the animal emoji as a plain String array with no logic. EmojiCategoryIndex appends every
 * entry, in array order, after its Animals header, so reordering this array reorders that part of
 * the picker list.
 */
package com.raltetra.fyngeez.emojidata.model;

/**
 * Animals (Unicode emoji, one string each).
 */
public class EmojiAnimalSet {
    /**
     * Each element is one whole emoji of two or more UTF-16 chars, and some carry an extra
     * trailing escape, so none can be handled as a single char. EmojiCategoryIndex reads this
     * array directly when its class is initialised, so entries added here appear there with no
     * other change.
     */
    public static final String[] emojis = {
            "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC39", "\uD83D\uDC30", "\uD83E\uDD8A",
            "\uD83D\uDC3B", "\uD83D\uDC3C", "\uD83D\uDC28", "\uD83D\uDC2F", "\uD83E\uDD81", "\uD83D\uDC2E",
            "\uD83D\uDC37", "\uD83D\uDC3D", "\uD83D\uDC38", "\uD83D\uDC35", "\uD83D\uDE48", "\uD83D\uDE49",
            "\uD83D\uDE4A", "\uD83D\uDC12", "\uD83D\uDC14", "\uD83D\uDC27", "\uD83D\uDC26", "\uD83D\uDC24",
            "\uD83E\uDD86", "\uD83E\uDD85", "\uD83E\uDD89", "\uD83E\uDD87", "\uD83D\uDC3A", "\uD83D\uDC17",
            "\uD83D\uDC34", "\uD83E\uDD84", "\uD83D\uDC1D", "\uD83D\uDC1B", "\uD83E\uDD8B", "\uD83D\uDC0C",
            "\uD83D\uDC1E", "\uD83D\uDC1C", "\uD83D\uDD77\uFE0F", "\uD83E\uDD82", "\uD83D\uDC22", "\uD83D\uDC0D",
            "\uD83E\uDD8E", "\uD83D\uDC19", "\uD83E\uDD91", "\uD83E\uDD90", "\uD83E\uDD80", "\uD83D\uDC21",
            "\uD83D\uDC20", "\uD83D\uDC1F", "\uD83D\uDC2C", "\uD83D\uDC33", "\uD83D\uDC0B", "\uD83E\uDD88",
            "\uD83D\uDC0A", "\uD83D\uDC05", "\uD83D\uDC06", "\uD83E\uDD8F", "\uD83E\uDD92", "\uD83D\uDC2A",
            "\uD83D\uDC18", "\uD83E\uDD8D", "\uD83D\uDC0E", "\uD83D\uDC16", "\uD83D\uDC10", "\uD83D\uDC11",
            "\uD83D\uDC15", "\uD83D\uDC08", "\uD83D\uDC13", "\uD83E\uDD83", "\uD83D\uDD4A\uFE0F", "\uD83D\uDC07",
            "\uD83D\uDC01", "\uD83D\uDC00", "\uD83D\uDC3F\uFE0F", "\uD83D\uDC3E"
    };
}
