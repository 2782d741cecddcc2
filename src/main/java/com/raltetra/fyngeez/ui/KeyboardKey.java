/*
 * Models one keyboard key: its code, label, output text, popup keys, geometry and pressed state. A
 * key is built in one of three ways: from XML attributes through the resource constructor, by
 * copying another key, or from a bare code. The float fields left, top, width and height feed
 * getBounds, contains, squaredDistance and centerDistance, which relate a point to the key's
 * rectangle. setPressed keeps the pressed flag and any state drawable in step. release clears the
 * paths and then drops them.
 */
package com.raltetra.fyngeez.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.Xml;

import com.raltetra.fyngeez.AttrIds;

import org.xmlpull.v1.XmlPullParser;

public class KeyboardKey {
    // Drawable states for a released and a pressed key
    public static final int[] wildCardState = StateSet.WILD_CARD;
    public static final int[] pressedState = new int[]{android.R.attr.state_pressed};

    // Key code; codes below -500 fall back to the label's first character
    public int keyCode = -100000;
    // Text the key outputs
    public String outputText = "";
    /**
     * Only setOutputText sets this to true; setOutputWithPopup leaves it unchanged, and the copy
     * constructor copies it.
     */
    public boolean outputSet = false;
    // Resource id of the key's icon
    public int iconResId = -1;
    public int indexInRow = -1;

    // Label text
    public String label = "";

    /**
     * Set independently of popupKeys, so it can be true while popupKeys is null, or the reverse.
     */
    public boolean hasPopup;
    // If the key has popup keys, they will be stored here
    public KeyboardKey[] popupKeys;
    public String hintText;
    public boolean pressed = false;     // is the key currently pressed?
    public float leftMargin = 0f;
    public float previewOffset;
    public float rightMargin = 0;
    public boolean repeatable = false;
    public int altIconResId = -1;
    /**
     * getBounds reuses this Rect, so every caller gets the same object, and a later call
     * overwrites it.
     */
    private Rect cachedRect;
    public int altKeyCode = -100000;
    public boolean sticky = false;
    public boolean modifier = false;
    public boolean locked = false;
    public float scale = 1.0f;
    public boolean sendsLabel = false;
    public boolean visible = true;
    public boolean hidden = false;
    // Drawable whose state follows the pressed flag
    private Drawable stateDrawable;
    // The keyboard row we're in
    public KeyboardRow owner;
    private boolean active;
    // Key position on / size of the keypad
    public float width, height;
    public float left, top;
    // Paths cleared by resetPaths()
    public Path keyPath;
    public Path outlinePath;

    /**
     * Copies only the listed fields; the popupKeys array and owner are shared, not cloned, and
     * margins, scale, active, pressed and the paths keep their defaults. A null source gives a
     * default key.
     */
    public KeyboardKey(KeyboardKey o) {
        if (o != null) {
            label = o.label;
            popupKeys = o.popupKeys;
            // Goes through getCode, so a source with label "a" and code -100000 yields a copy with
            // explicit code 97.
            keyCode = o.getCode();
            outputText = o.outputText;
            hasPopup = o.hasPopup;

            owner = o.owner;
            left = o.left;
            top = o.top;
            width = o.getWidth();
            height = o.getHeight();
            sendsLabel = o.sendsLabel;

            // Gives the copy its own Rect, so later getBounds calls on the source do not change
            // it.
            cachedRect = new Rect(o.getBounds());

            iconResId = o.iconResId;

            outputSet = o.outputSet;
        }
    }

    public KeyboardKey(int keyCode) {
        this.keyCode = keyCode;
    }

    public KeyboardKey() {
    }

    // Distance between (x1, y1) and (x2, y2), truncated to an int
    private static int distance(int x1, int y1, int x2, int y2) {
        // The cast truncates: (0,0) to (3,4) gives 5, but (0,0) to (1,1) gives 1.
        return (int) Math.hypot(x1 - x2, y1 - y2);
    }

    public CharSequence getLabel() {
        return label;
    }

    public int getLabelLength() {
        return (this.label == null ? 0 : this.label.length());
    }

    @Override
    public String toString() {
        return "AKey{ Character=" + label + " isPressed=" + pressed + "}";
    }

    /**
     * Construct a key from its XML attributes.
     */
    public KeyboardKey(Resources res, XmlPullParser parser) {
        // Each numeric index below is a position within the AttrIds.Key array.
        TypedArray attrs = res.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.Key);
        this.label = attrs.getString(4);
        this.outputText = attrs.getString(10);
        this.active = attrs.getBoolean(7, false);
        this.hasPopup = attrs.getBoolean(9, false);
        this.repeatable = attrs.getBoolean(8, false);
        this.iconResId = attrs.getResourceId(1, -1);
        // The default lies below -500, so getCode falls back to the label.
        this.keyCode = attrs.getInt(5, -100000);
        this.scale = attrs.getFloat(11, 1.0f);

        // Combine both popup key lists, comma separated
        String popupvalue = attrs.getString(0);
        String languagePopupKeys = attrs.getString(6);
        StringBuilder value = new StringBuilder();

        if (languagePopupKeys != null) {
            value.append(languagePopupKeys);
        }

        if (popupvalue != null) {
            if (value.length() > 0) {
                value.append(",");
            }
            value.append(popupvalue);
        }

        if (value.length() > 0) {
            popupKeys = KeyboardLayout.createRowFromStrings(value.toString().split(","), null).keys;
        }

        // Returns the TypedArray to the system pool; attrs must not be read after this.
        attrs.recycle();
    }

    public float getHeight() {
        return height;
    }

    public int getCode() {
        // Codes below -500 mean "use the label": label "q" gives 113, and a null or empty label
        // gives 0.
        if (keyCode < -500) {
            return (TextUtils.isEmpty(label) ? 0 : label.charAt(0));
        }
        return keyCode;
    }

    public Rect getBounds() {
        // Created lazily, then rebuilt from the float fields on each call by truncating them: left
        // 10.7 with width 20.6 gives left 10 and right 31.
        if (cachedRect == null) {
            cachedRect = new Rect();
        }
        cachedRect.left = (int) left;
        cachedRect.top = (int) top;
        cachedRect.right = (int) (left + width);
        cachedRect.bottom = (int) (top + height);
        return cachedRect;
    }

    public CharSequence getOutputText() {
        return outputText;
    }

    public float getWidth() {
        return width;
    }

    public boolean isActive() {
        return active;
    }

    public char getCharCase(int index, boolean shifted) {
        // A null label or an index past its end yields char 0, which both case conversions leave
        // as 0.
        char ch =  (label != null && index < label.length() ? label.charAt(index) : 0);
        return (shifted ? Character.toUpperCase(ch): Character.toLowerCase(ch));
    }

    public int getOutputTextLength() {
        return (this.outputText == null ? 0 : this.outputText.length());
    }

    public void release() {
        resetPaths();
        this.keyPath = null;
        this.outlinePath = null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public void setOutputText(String value) {
        this.outputText = value;
        this.outputSet = true;
    }

    public void setOutputWithPopup(String outputText, boolean hasPopup) {
        this.hasPopup = hasPopup;
        this.outputText = outputText;
    }

    /**
     * Clamps the point to the key's rectangle, so any point inside gives 0. For a key at (0,0) of
     * size 10x10, the point (13,14) clamps to (10,10), giving 9+16=25.
     */
    public int squaredDistance(int x, int y) {
        float xm = x;
        float ym = y;

        if (xm < left) {
            xm = left;
        } else if (xm > left + width) {
            xm = left + width;
        }

        if (ym < top) {
            ym = top;
        } else if (ym > top + height) {
            ym = top + height;
        }

        int dx = (int) xm - x;
        int dy = (int) ym - y;
        return dx * dx + dy * dy;
    }

    public void setPressed(boolean isPressed) {
        // The drawable is only updated when one exists; the flag is always updated.
        this.pressed = isPressed;
        if (stateDrawable != null) {
            if (isPressed) {
                stateDrawable.setState(pressedState);
            } else {
                stateDrawable.setState(wildCardState);
            }
        }
    }

    public int centerDistance(int x, int y) {
        // The centre is computed in float and truncated to int before the distance is taken.
        float ph = left + width / 2.0f;
        float pv = top + height / 2.0f;

        return distance(x, y, (int) ph, (int) pv);
    }

    public boolean contains(float x, float y) {
        // Edges are inclusive, so a point on the border shared by two adjacent keys is inside
        // both.
        return (x >= left && x <= left + width && y >= top && y <= top + height);
    }

    public void resetPaths() {
        if (keyPath != null) {
            keyPath.reset();
        }

        if (outlinePath != null) {
            outlinePath.reset();
        }
    }
}
