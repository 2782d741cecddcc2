package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The input method's keyboard view (R.id.keyboard in the input view, and the demo keyboard of the
 * size screen).
 */
public class FGKeyboardView extends KeyboardViewBase {

    public FGKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Closes a shown mini keyboard or suggestion popup. Returns true when one was open, so the back
     * key is used up by closing it.
     */
    public boolean handleBack() {
        boolean shown = isMiniKeyboardShown();
        tryClose();
        return shown;
    }

    /**
     * Drops what is left of earlier touches when a new field starts: pending long presses and
     * repeats, previews and popups, and the pointers still down, whose keys are released.
     */
    public void resetState() {
        cancelKeyboardTasks();
        dismissAllPointers(null);
    }

    public void setVoiceMode(boolean allowVoice, boolean voiceMain) {
        setVoiceEnabled(allowVoice, voiceMain);
    }
}
