/*
 * Holds one keyboard row: its type, alignment, offset, optional label and key array. The XML
 * constructor reads the type and alignment from the Row attributes of the parser's current
 * element. setKeys then links each key back to the row and may force FIT alignment. setReversed
 * can flip the key order once, and only has an effect after keys are set.
 */
package com.raltetra.fyngeez.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Xml;

import com.raltetra.fyngeez.AttrIds;

import org.xmlpull.v1.XmlPullParser;

public class KeyboardRow {
    public RowType rowType;
    public RowAlignment alignment;
    public int offset;
    public KeyboardKey[] keys;
    private boolean reversed;
    private String label;

    /**
     * A null rowType keeps the NORMAL default set just before.
     */
    public KeyboardRow(final RowType rowType) {
        this.rowType = RowType.ROW_TYPE_NORMAL;
        this.alignment = RowAlignment.ROW_ALIGNMENT_CENTER;
        this.offset = 0;
        this.label = null;
        if (rowType != null) {
            this.rowType = rowType;
        }
    }

    public KeyboardRow() {
        this.rowType = RowType.ROW_TYPE_NORMAL;
        this.alignment = RowAlignment.ROW_ALIGNMENT_CENTER;
        this.offset = 0;
        this.label = null;
    }

    /**
     * The attributes are resolved against AttrIds.Row, and the TypedArray is recycled even if a
     * read throws.
     */
    public KeyboardRow(final Resources resources, final XmlPullParser parser) {
        this.rowType = RowType.ROW_TYPE_NORMAL;
        this.alignment = RowAlignment.ROW_ALIGNMENT_CENTER;
        this.offset = 0;
        this.label = null;
        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.Row);
        try {
            // A value of 2 at index 2 gives MINI. Any other value, or a missing attribute (default
            // 1), gives NORMAL. Index 1 defaults to 2, which toAlignment maps to FIT, so a row
            // without that attribute gets FIT rather than the CENTER set above.
            this.rowType = array.getInt(2, 1) == 2 ? RowType.ROW_TYPE_MINI : RowType.ROW_TYPE_NORMAL;
            this.alignment = this.toAlignment(array.getInt(1, 2));
        } finally {
            array.recycle();
        }
    }

    /**
     * Maps 0 to NORMAL, 2 to FIT and 3 to WIDE_EXTREMES. The value 1 and every unknown value fall
     * back to CENTER.
     */
    private RowAlignment toAlignment(final int value) {
        switch (value) {
            case 0: {
                return RowAlignment.ROW_ALIGNMENT_NORMAL;
            }
            case 2: {
                return RowAlignment.ROW_ALIGNMENT_FIT;
            }
            case 3: {
                return RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES;
            }
            default: {
                return RowAlignment.ROW_ALIGNMENT_CENTER;
            }
        }
    }

    /**
     * Each key gets this row as owner and its position as indexInRow. Any key with scale -1 forces
     * FIT alignment. Null entries are skipped, and a null array throws.
     */
    public void setKeys(final KeyboardKey[] keys) {
        this.keys = keys;
        for (int i = 0; i < this.keys.length; ++i) {
            final KeyboardKey key = this.keys[i];
            if (key != null) {
                if (key.scale == -1.0f) {
                    this.alignment = RowAlignment.ROW_ALIGNMENT_FIT;
                }
                key.owner = this;
                key.indexInRow = i;
            }
        }
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * Reverses at most once. Later calls, including ones passing false, return false. Rows with
     * fewer than three keys are marked reversed but keep their order, and indexInRow keeps the
     * position from before the reversal.
     */
    public boolean setReversed(final boolean reversed) {
        if (!this.reversed && this.reversed != reversed) {
            // The flag is set before the size check, so a row reversed while it has no keys or
            // fewer than three can never be reversed later, even after setKeys adds more.
            this.reversed = reversed;
            if (this.keys == null || this.keys.length < 3) {
                return false;
            }
            // Swaps mirrored pairs up to the midpoint. With 5 keys, i runs over 0 and 1, swapping
            // 0 with 4 and 1 with 3, while index 2 stays in place.
            for (int i = 0; i < this.keys.length / 2; ++i) {
                final KeyboardKey fyngeezKey = this.keys[i];
                this.keys[i] = this.keys[this.keys.length - 1 - i];
                this.keys[this.keys.length - 1 - i] = fyngeezKey;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The XML constructor only ever yields NORMAL or MINI. Other values enter through the RowType
     * constructor or by assigning the public field.
     */
    public enum RowType {
        ROW_TYPE_FAMILY,
        ROW_TYPE_NORMAL,
        ROW_TYPE_TEMPORARY,
        ROW_TYPE_MINI,
        ROW_TYPE_CANDIDATE;
    }

    public enum RowAlignment {
        ROW_ALIGNMENT_FIT,
        ROW_ALIGNMENT_NORMAL,
        ROW_ALIGNMENT_CENTER,
        ROW_ALIGNMENT_WIDE_EXTREMES;
    }
}
