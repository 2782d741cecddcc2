package com.raltetra.fyngeez.emoji.rv.temp;

/**
 * A GIF to commit: the URL of its content and the URL it links to.
 */
public class Gif {
    private final String contentUrl;
    private final String linkUrl;

    public Gif(String contentUrl, String linkUrl) {
        this.contentUrl = contentUrl;
        this.linkUrl = linkUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
