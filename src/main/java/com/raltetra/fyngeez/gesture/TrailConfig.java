package com.raltetra.fyngeez.gesture;

import android.content.res.TypedArray;

/**
 * How the gesture trail is drawn, read from the keyboard view's attributes.
 */
public class TrailConfig {
    public final float width;

    public TrailConfig(TypedArray attrs) {
        width = attrs.getDimension(48, 8f);
    }
}
