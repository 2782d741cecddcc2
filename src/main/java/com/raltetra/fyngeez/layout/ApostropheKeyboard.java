/*
 * Appends an apostrophe key to the end of one row after the inherited removeMiniRow runs: row 2
 * when the keyboard is mini, otherwise row 1. Any registered listener is then told that the row
 * changed.
 */
package com.raltetra.fyngeez.layout;

import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardRow;

public class ApostropheKeyboard extends LayoutKeyboard {
    public ApostropheKeyboard(String locale, boolean mini) {
        super(locale, mini);
    }

    @Override
    public void removeMiniRow() {
        super.removeMiniRow();
        final KeyboardRow row;
        if (isMini()) {
            row = getRow(2);
        } else {
            row = getRow(1);
        }
        // The new array is one slot longer than the old row, so the copied keys keep their
        // positions and the apostrophe takes the last slot.
        KeyboardKey[] keys =  new KeyboardKey[row.keys.length + 1];
        for (int i = 0; i < row.keys.length; i++) {
            keys[i] = row.keys[i];
        }
        final KeyboardKey punctKey = new KeyboardKey();
        punctKey.label = "'";
        punctKey.keyCode = '\'';
        keys[keys.length - 1] = punctKey;
        row.setKeys(keys);
        if (getListener() != null) {
            getListener().onRowUpdate(row);
        }
    }
}
