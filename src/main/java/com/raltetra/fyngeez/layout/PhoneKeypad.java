/*
 * Shows one of two four-row phone pads, a digit pad with letter groups and a symbol pad.
 * layoutState records which pad is current. The -1 key clears the rows, builds the other pad,
 * flips layoutState and notifies the listener. buildLayout and clearSavedState both start from the
 * digit pad with the state set to 1. Every key other than -1 is forwarded to the inherited onKey.
 */
package com.raltetra.fyngeez.layout;

import android.inputmethodservice.Keyboard;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;

import java.util.Locale;

/**
 * Layout for typing telephone numbers
 */
public class PhoneKeypad extends KeyboardLayout {
    private Locale locale;
    /**
     * 1 means the digit pad (buildDigitPad) and 2 the symbol pad (buildSymbolPad). The -1 key
     * toggles between them.
     */
    private int layoutState = 1;

    /**
     * Only adds rows. Callers that rebuild clear the rows first. Each row has three main keys and
     * a narrower fourth key at 0.75 scale.
     */
    private void buildDigitPad() {
        final KeyboardRow row1 = KeyboardLayout.createRow("123-", null);
        // Keys 1 and 2 of this row are the digits 2 and 3. They store their letter groups as
        // outputText and are marked as having popups, while 1 gets none.
        row1.keys[1].outputText = "ABC";
        row1.keys[1].hasPopup = true;
        row1.keys[2].outputText = "DEF";
        row1.keys[2].hasPopup = true;
        row1.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey dashKey = row1.keys[row1.keys.length - 1];
        dashKey.repeatable = true;
        dashKey.setScale(0.75f);

        KeyboardRow row2 = KeyboardLayout.createRow("456\u2022", null);
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row2.keys[0].outputText = "GHI";
        row2.keys[0].hasPopup = true;
        row2.keys[1].outputText = "JKL";
        row2.keys[1].hasPopup = true;
        row2.keys[2].outputText = "MNO";
        row2.keys[2].hasPopup = true;
        // This key shows the row string's last character but sends '.' as its keyCode.
        KeyboardKey dotKey = row2.keys[row2.keys.length - 1];
        dotKey.repeatable = true;
        dotKey.setScale(0.75f);
        dotKey.keyCode = '.';

        KeyboardRow row3 = KeyboardLayout.createRow("789\u2265", null);
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row3.keys[0].outputText = "PQRS";
        row3.keys[0].hasPopup = true;
        row3.keys[1].outputText = "TUV";
        row3.keys[1].hasPopup = true;
        row3.keys[2].outputText = "WXYZ";
        row3.keys[2].hasPopup = true;
        // The row string's last character only fills the slot: label, icon and code are all
        // replaced for delete.
        final KeyboardKey deleteKey = row3.keys[row3.keys.length - 1];
        deleteKey.repeatable = true;
        deleteKey.setScale(0.75f);
        deleteKey.keyCode = Keyboard.KEYCODE_DELETE;
        deleteKey.iconResId = R.drawable.sym_keyboard_delete;
        deleteKey.label = "";
        deleteKey.setActive(true);

        // Index 0 becomes the -1 switch key, 1 zero, 2 space and 3 return, which fills the same
        // fourth-key slot as delete above.
        KeyboardRow row4 = KeyboardLayout.createRow("*0 \u2265", null);
        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey moreNumKey = row4.keys[0];
        moreNumKey.label = "*#";
        moreNumKey.repeatable = true;
        // -1 is the code onKey intercepts to swap pads. The "*#" label names the pad it switches
        // to.
        moreNumKey.keyCode = -1;

        final KeyboardKey zeroKey = row4.keys[1];
        zeroKey.label = "0";
        // '+' is stored as the zero key's output text, in the same way the letter groups are
        // stored on the other digit keys.
        zeroKey.outputText = "+";
        final KeyboardKey spaceKey = row4.keys[2];
        spaceKey.label = " ";
        spaceKey.iconResId = R.drawable.sym_keyboard_space;
        setSpaceKey(spaceKey);

        final KeyboardKey nextKey = row4.keys[row4.keys.length - 1];
        nextKey.repeatable = true;
        nextKey.label = "";
        nextKey.keyCode = 10;
        nextKey.iconResId = R.drawable.sym_keyboard_return;
        nextKey.setScale(0.75f);
        setActionKey(nextKey);

        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);
    }

    /**
     * Mirrors the digit pad's grid: the fourth column holds dash, dot, delete and return. The
     * switch key stays at row 4, index 0 and reads "123" for the way back.
     */
    private void buildSymbolPad() {
        final KeyboardRow row1 = KeyboardLayout.createRow("(/)-", null);
        row1.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey dashKey = row1.keys[row1.keys.length - 1];
        dashKey.repeatable = true;
        dashKey.setScale(0.75f);

        KeyboardRow row2 = KeyboardLayout.createRow("NP,\u2022", null);
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey dotKey = row2.keys[row2.keys.length - 1];
        dotKey.repeatable = true;
        dotKey.setScale(0.75f);
        dotKey.keyCode = '.';
        row2.keys[1].keyCode = ',';

        KeyboardRow row3 = KeyboardLayout.createRow("*W#\u2265", null);
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey deleteKey = row3.keys[row3.keys.length - 1];
        deleteKey.repeatable = true;
        deleteKey.setScale(0.75f);
        deleteKey.keyCode = Keyboard.KEYCODE_DELETE;
        deleteKey.iconResId = R.drawable.sym_keyboard_delete;
        deleteKey.label = "";
        deleteKey.setActive(true);
        row3.keys[1].keyCode = ';';

        KeyboardRow row4 = KeyboardLayout.createRow("*+ \u2265", null);
        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        final KeyboardKey moreNumKey = row4.keys[0];
        moreNumKey.label = "123";
        moreNumKey.repeatable = true;
        moreNumKey.keyCode = -1;

        final KeyboardKey zeroKey = row4.keys[1];
        // Unlike the digit pad's zero key, this key carries its '+' in the label and has an empty
        // output text.
        zeroKey.label = "+";
        zeroKey.outputText = "";
        final KeyboardKey spaceKey = row4.keys[2];
        spaceKey.label = " ";
        spaceKey.iconResId = R.drawable.sym_keyboard_space;
        setSpaceKey(spaceKey);

        final KeyboardKey nextKey = row4.keys[row4.keys.length - 1];
        nextKey.repeatable = true;
        nextKey.label = "";
        nextKey.keyCode = 10;
        nextKey.iconResId = R.drawable.sym_keyboard_return;
        nextKey.setScale(0.75f);
        setActionKey(nextKey);

        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);
    }

    @Override
    public void clearSavedState() {
        super.clearSavedState();
        clearRows();
        buildDigitPad();
        layoutState = 1;
        notifyListener();
    }

    /**
     * All dispatch goes through onKey, with replacePrevious passed on and no nearby array.
     */
    @Override
    public void dispatchKey(KeyboardKey key, int[] nearby, boolean replacePrevious, float x, float y) {
        onKey(key, replacePrevious, x, y, null);
    }

    /**
     * The -1 key swaps the row set and notifies the listener. Every other key is forwarded with
     * replacePrevious forced to false.
     */
    @Override
    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {
        // Example: in state 1 a press builds the symbol pad and sets state 2, and the next press
        // returns to state 1 and the digit pad. clearRows runs first so the new pad replaces the
        // old one.
        if (key.getCode() == -1) {
            clearRows();
            if (layoutState == 1) {
                layoutState = 2;
                buildSymbolPad();
            } else {
                layoutState = 1;
                buildDigitPad();
            }
            notifyListener();
        } else {
            super.onKey(key, false, x, y, nearby);
        }
    }

    @Override
    public void updateSpaceKey() {

    }

    @Override
    public Locale getLocale() {
        // Null until buildLayout sets en_US.
        return locale;
    }

    /**
     * Name, mode, locale and state are set before buildDigitPad() builds the digit rows.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();
        setKeyboardName("phone");
        setKeyboardMode(402);
        // The locale is always en_US here, and getLocale returns this field.
        locale = new Locale("en", "US");
        layoutState = 1;
        buildDigitPad();
        setUnlocked(true);
    }
}
