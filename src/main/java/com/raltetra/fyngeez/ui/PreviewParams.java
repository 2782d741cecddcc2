package com.raltetra.fyngeez.ui;

import android.graphics.Rect;

/**
 * Where and how a key preview or a mini keyboard is placed. KeyboardViewBase keeps one template
 * and hands copies to KeyPreviewManager.
 */
public class PreviewParams {
    public int height;
    public int width;
    /**
     * Window position of the anchor; each copy gets its own array, since callers write into it.
     */
    public int[] location = new int[2];
    /**
     * 1 puts the popup above the key, 0 makes a balloon that covers the key.
     */
    public int popupType;
    /**
     * When set, positionIndex is used as the mini keyboard's centre type (1 reverses its row).
     */
    public boolean customPosition;
    public int positionIndex;
    public boolean centerAligned = true;
    /**
     * Vertical gap between the key and its preview.
     */
    public float rowSpacing;
    public float keyWidth;
    public float rowHeight;
    public float keySpacing;
    /**
     * Padding for the mini keyboard; null keeps its own.
     */
    public Rect padding;

    public PreviewParams() {
    }

    public PreviewParams(PreviewParams o) {
        height = o.height;
        width = o.width;
        location = new int[]{o.location[0], o.location[1]};
        popupType = o.popupType;
        customPosition = o.customPosition;
        positionIndex = o.positionIndex;
        centerAligned = o.centerAligned;
        rowSpacing = o.rowSpacing;
        keyWidth = o.keyWidth;
        rowHeight = o.rowHeight;
        keySpacing = o.keySpacing;
        padding = o.padding == null ? null : new Rect(o.padding);
    }
}
