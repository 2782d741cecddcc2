package com.raltetra.fyngeez;

import com.fs.tigrigna.keyboard.R;

/**
 * Attribute arrays read by fixed index; res/values/attrs.xml declares them in that index order.
 */
public final class AttrIds {
    public static final int[] Key = R.styleable.FgKey;
    public static final int[] Row = R.styleable.FgRow;
    public static final int[] Keyboard_Include = R.styleable.FgKeyboardInclude;
    public static final int[] MainKeyboardView = R.styleable.FgMainKeyboardView;
    public static final int[] SeekBarPreference = R.styleable.FgSeekBarPreference;
    public static final int[] SpinnerPreference = R.styleable.FgSpinnerPreference;

    private AttrIds() {
    }
}
