/*
 * Builds a Latin-letter keyboard in two arrangements, QWERTY and alphabetical, plus a screen for
 * choosing between them. buildLayout picks the rows from the current variant. Each row builder
 * clears the rows, creates letter rows from strings, turns placeholder keys into shift, delete,
 * space, return, period and comma keys, and registers them with the base layout. While a layout
 * choice is pending, dispatchKey and onKey send keys through handleKey, which stores the pressed
 * key's code in shared preferences as the variant. Inside the Ethiopic input method a confirmation
 * dialog comes first, until a per-keyboard counter reaches three.
 */
package com.raltetra.fyngeez.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.LayoutVariant;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.utils.GeezUiUtils;

public class LayoutKeyboard extends KeyboardLayout {

    /**
     * Passes locale and mini flag to the base layout; no rows are built here, buildLayout does
     * that.
     */
    public LayoutKeyboard(String locale, boolean mini) {
        super(locale, mini);
    }

    /**
     * Alphabetical arrangement, used for every non-zero variant; rows end up as digits, a–j, k–s,
     * shift/t–z/delete, then the bottom function row.
     */
    private void buildAbcRows() {
        setUnlocked(false);
        setKeyboardMode(401);

        // Cleared first so the rows added at the end are not placed after rows from an earlier
        // build.
        getRows().clear();

        KeyboardRow numberRow = buildRow("1234567890", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        // In mini mode the symbol string is kept; otherwise row1 is built again with digits as the
        // second argument, and that result replaces the first.
        KeyboardRow row1 = createRow("abcdefghij", "@#€\\^&*()!");
        if (!isMini()) {
            row1 = createRow("abcdefghij", "1234567890");
        }
        // Indices follow the characters of the first string, so keys[0] is a and keys[9] is j;
        // each append extends that key's outputText with accented forms of its letter, while keys
        // with no append, such as b, keep their default text.
        row1.keys[0].outputText += "åæāăąàáâãäªã";
        row1.keys[2].outputText += "çćčĉċ©";
        row1.keys[3].outputText += "ďđď";
        row1.keys[4].outputText += "ěėęĕəèéêëē";
        row1.keys[5].outputText += "£";
        row1.keys[6].outputText += "ģğĝġ";
        row1.keys[7].outputText += "ĥ";
        row1.keys[8].outputText += "ıįĳīïîíìïĩĭ";
        row1.keys[9].outputText += "ĵ";

        // Nine centered keys, k at index 0 through s at index 8; m, p and q get no extra
        // characters.
        KeyboardRow row2 = createRow("klmnopqrs", "`[]{}<>^¡");
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        row2.keys[0].outputText += "ķĸ";
        row2.keys[1].outputText += "łľļĺŀ";
        row2.keys[3].outputText += "ňņńñŋŉ";
        row2.keys[4].outputText += "œőøöõôóòºŏō";
        row2.keys[7].outputText += "ŕřŗ";
        row2.keys[8].outputText += "ß§śšşŝſ";

        // The ^ and ∆ characters are placeholders: keys[0] and the last key are overwritten below
        // into shift and delete, which leaves t through z at indices 1 to 7.
        KeyboardRow row3 = createRow("^tuvwxyz∆", " ;%$~+-=? ");
        row3.keys[1].outputText += "þťțţŧ";
        row3.keys[2].outputText += "ųűůūüûúùũŭ";
        row3.keys[4].outputText += "ŵ";
        row3.keys[6].outputText += "ýĳŷÿ¥";
        row3.keys[7].outputText += "źżž";
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES;

        // Shift loses its label and text and gets an icon, the platform shift code and a right
        // margin from the shift_del_margin dimension, which spaces it from the letters.
        KeyboardKey shift = row3.keys[0];
        shift.label = null;
        shift.outputText = "";
        shift.iconResId = R.drawable.sym_keyboard_shift;
        shift.keyCode = Keyboard.KEYCODE_SHIFT;
        shift.repeatable = true;
        shift.rightMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);

        setShiftKey(shift);

        // Delete mirrors shift at the other end of the row, with the same margin on its left side.
        KeyboardKey del = row3.keys[row3.keys.length - 1];
        del.label = null;
        del.outputText = "";
        del.iconResId = R.drawable.sym_keyboard_delete;
        del.keyCode = Keyboard.KEYCODE_DELETE;
        del.leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        del.setActive(true);
        del.repeatable = true;

        // The pattern's six characters give keys at index 0 (?12), 1 (language), 2 (comma), 3
        // (space), 4 (period) and 5 (return); the code below finds them by these positions, so
        // changing the pattern string would shift every assignment.
        KeyboardRow row4 = buildRow("?✪? ?>", null, true, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        row4.keys[0].label = "?12";
        row4.keys[0].scale = 1.5f;
        row4.keys[0].outputText = "";
        row4.keys[0].repeatable = true;
        row4.keys[0].keyCode = -17;

        row4.keys[1].repeatable = true;
        row4.keys[1].keyCode = -6;
        row4.keys[1].label = "";
        row4.keys[1].iconResId = R.drawable.ic_action_language;
        row4.keys[1].hasPopup = true;
        // Long-press popup for the language key: two keys built from the two placeholder
        // characters, each then given its own key code and icon.
        row4.keys[1].popupKeys = createRow("∫t", null).keys;
        row4.keys[1].popupKeys[0].keyCode = -472;
        row4.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;

        row4.keys[1].popupKeys[1].keyCode = -93;
        row4.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;


        // The last key, index 5, becomes return: it sends the newline character as its key code
        // and is registered as the action key.
        KeyboardKey returnKey = row4.keys[row4.keys.length - 1];
        returnKey.label = "";
        returnKey.iconResId = R.drawable.sym_keyboard_return;
        returnKey.scale = 1.5f;
        returnKey.outputText = "";
        returnKey.keyCode = '\n';
        setActionKey(returnKey);

        // Space at index 3 sends the space character and is set not to repeat, unlike the shift,
        // delete and mode keys.
        KeyboardKey space = row4.keys[3];
        space.setScale(-1);
        space.setActive(true);
        space.iconResId = R.drawable.sym_keyboard_space;
        space.keyCode = ' ';
        space.repeatable = false;


        setSpaceKey(space);

        // Index 4; its popup gets one punctuation key per character of the string.
        KeyboardKey period = row4.keys[row4.keys.length - 2];
        period.popupKeys = createRow(";:?'\"~@&#!()", null).keys;
        period.label = ".";

        setPeriodKey(period);

        // Index 2 shows a comma label but has empty outputText; its alternate code and its first
        // popup key both use the voice code -71.
        KeyboardKey comma = row4.keys[2];
        comma.altIconResId = R.drawable.sym_keyboard_voice;
        comma.altKeyCode = -71;
        comma.label = ",";
        comma.outputText = "";
        comma.popupKeys = createRow("∂-_\"`!~.?<>=", null).keys;
        comma.popupKeys[0].keyCode = -71;
        comma.popupKeys[0].iconResId = R.drawable.sym_keyboard_voice;
        comma.scale = 1;
        setCommaKey(comma);

        // Rows are added top to bottom, with the number row first in both arrangements.
        addRow(numberRow);
        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);

    }

    /**
     * Builds the QWERTY arrangement; the key setup after the letter rows matches buildAbcRows.
     */
    private void buildQwertyRows() {
        // Variant 0 selects this method in buildLayout; row1 holds q through p at indices 0–9, and
        // q and p get no extra characters.
        setUnlocked(false);
        setKeyboardMode(401);

        getRows().clear();

        KeyboardRow numberRow = buildRow("1234567890", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        KeyboardRow row1 = createRow("qwertyuiop", "@#€\\^&*()!");
        if (!isMini()) {
            row1 = createRow("qwertyuiop", "1234567890");
        }
        row1.keys[1].outputText += "ŵ";
        row1.keys[2].outputText += "ěėęĕəèéêëē";
        row1.keys[3].outputText += "ŕřŗ";
        row1.keys[4].outputText += "þťțţŧ";
        row1.keys[5].outputText += "ýĳŷÿ¥";
        row1.keys[6].outputText += "ųűůūüûúùũŭ";
        row1.keys[7].outputText += "ıįĳīïîíìïĩĭ";
        row1.keys[8].outputText += "œőøöõôóòºŏō";

        KeyboardRow row2 = createRow("asdfghjkl", "`[]{}<>^¡");
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        row2.keys[0].outputText += "åæāăąàáâãäªã";
        row2.keys[1].outputText += "ß§śšşŝſ";
        row2.keys[2].outputText += "ďđď";
        row2.keys[3].outputText += "£";
        row2.keys[4].outputText += "ģğĝġ";
        row2.keys[5].outputText += "ĥ";
        row2.keys[6].outputText += "ĵ";
        row2.keys[7].outputText += "ķĸ";
        row2.keys[8].outputText += "łľļĺŀ";


        // Same placeholder scheme as the alphabetical row: z through m sit at indices 1–7 between
        // shift and delete.
        KeyboardRow row3 = createRow("^zxcvbnm∆", " ;%$~+-=? ");
        row3.keys[1].outputText += "źżž";
        row3.keys[3].outputText += "çćčĉċ©";
        row3.keys[6].outputText += "ňņńñŋŉ";
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES;

        KeyboardKey shift = row3.keys[0];
        shift.label = null;
        shift.outputText = "";
        shift.iconResId = R.drawable.sym_keyboard_shift;
        shift.keyCode = Keyboard.KEYCODE_SHIFT;
        shift.repeatable = true;
        shift.rightMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);

        setShiftKey(shift);

        KeyboardKey del = row3.keys[row3.keys.length - 1];
        del.label = null;
        del.outputText = "";
        del.iconResId = R.drawable.sym_keyboard_delete;
        del.keyCode = Keyboard.KEYCODE_DELETE;
        del.leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        del.setActive(true);
        del.repeatable = true;

        KeyboardRow row4 = buildRow("?✪? ?>", null, true, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        row4.keys[0].label = "?12";
        row4.keys[0].scale = 1.5f;
        row4.keys[0].outputText = "";
        row4.keys[0].repeatable = true;
        row4.keys[0].keyCode = -17;

        row4.keys[1].repeatable = true;
        row4.keys[1].keyCode = -6;
        row4.keys[1].label = "";
        row4.keys[1].iconResId = R.drawable.ic_action_language;
        row4.keys[1].hasPopup = true;
        row4.keys[1].popupKeys = createRow("∫t", null).keys;
        row4.keys[1].popupKeys[0].keyCode = -472;
        row4.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;


        row4.keys[1].popupKeys[1].keyCode = -93;
        row4.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;


        KeyboardKey returnKey = row4.keys[row4.keys.length - 1];
        returnKey.label = "";
        returnKey.iconResId = R.drawable.sym_keyboard_return;
        returnKey.scale = 1.5f;
        returnKey.outputText = "";
        returnKey.keyCode = '\n';
        setActionKey(returnKey);

        KeyboardKey space = row4.keys[3];
        space.setScale(-1);
        space.setActive(true);
        space.iconResId = R.drawable.sym_keyboard_space;
        space.keyCode = ' ';
        space.repeatable = false;


        setSpaceKey(space);

        KeyboardKey period = row4.keys[row4.keys.length - 2];
        period.popupKeys = createRow(";:'\"~@&#!()?", null).keys;
        period.label = ".";

        setPeriodKey(period);

        KeyboardKey comma = row4.keys[2];
        comma.altIconResId = R.drawable.sym_keyboard_voice;
        comma.altKeyCode = -71;
        comma.label = ",";
        comma.outputText = "";
        comma.popupKeys = createRow("∂-_\"`!~.?<>=", null).keys;
        comma.popupKeys[0].keyCode = -71;
        comma.popupKeys[0].iconResId = R.drawable.sym_keyboard_voice;
        comma.scale = 1;
        setCommaKey(comma);

        addRow(numberRow);
        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);

    }


    /**
     * Choice screen: two option keys in row1, the same row2 object added twice, and a Cancel key
     * in row3; the unlocked state and mode differ from the letter layouts.
     */
    private void buildLayoutChoices() {
        setUnlocked(true);
        setKeyboardMode(429451);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        // The stored variant is read under a key derived from getKeyboardName(), which buildLayout
        // sets to qwerty; 0 is the default when nothing is stored.
        int variant = prefs.getInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), 0);
        KeyboardRow row1 = buildRow("01", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow row2 = new KeyboardRow();
        KeyboardRow row3 = buildRow("0", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        // -46 is the code handleKey checks first, so this key reloads the layout without storing
        // anything.
        row3.keys[0].keyCode = -46;
        row3.keys[0].outputText = "Cancel";
        row3.keys[0].hasPopup = true;
        row3.keys[0].repeatable = true;
        row3.keys[0].iconResId = R.drawable.ic_action_back;

        configureKey(row1.keys[0], "Standard", 0, "QWERTY", 0);
        // Each option is hidden when it matches the stored variant: with variant 0 only Simple is
        // visible, with 1 only Standard, and with any other value both show.
        row1.keys[0].visible = variant != 0;
        configureKey(row1.keys[1], "Simple", 0, "ABCDEF", 1);
        row1.keys[1].visible = 1 != variant;

        addRow(row1);
        addRow(row2);
        addRow(row2);
        addRow(row3);
    }

    @Override
    protected boolean showLayoutChoices() {
        // Drops the letter rows before building the choice screen, then notifies the listener so
        // it can pick up the new rows.
        getRows().clear();
        buildLayoutChoices();
        notifyListener();
        return true;
    }

    @Override
    public void dispatchKey(KeyboardKey key, int[] keyCodes, boolean replacePrevious, float x, float y) {
        // While a layout choice is pending, handleKey sees the key first; it returns true on every
        // path, so super.dispatchKey is not reached in that state.
        if (hasPendingLayout()) {
            if (handleKey(key, replacePrevious, x, y, keyCodes)) {
                return;
            }
        }

        super.dispatchKey(key, keyCodes, replacePrevious, x, y);
    }

    @Override
    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, final int[] keyCodes) {
        // Same routing as dispatchKey, for keys arriving through onKey.
        if (hasPendingLayout()) {
            if (handleKey(key, replacePrevious, x, y, keyCodes)) {
                return;
            }
        }

        super.onKey(key, replacePrevious, x, y, keyCodes);
    }

    @Override
    public void setVariant(int variant) {
        // reload() comes after super.setVariant, so a rebuild sees the new variant.
        super.setVariant(variant);
        reload();
    }

    @Override
    public void buildLayout() {
        super.buildLayout();

        // The name qwerty is set for both arrangements; it prefixes the preference keys for the
        // variant and the warning counter.
        setKeyboardName("qwerty");
        setKeyboardMode(401);
        // Variant 0 maps to QWERTY; every other stored value maps to the alphabetical rows.
        if (getVariant() == 0) {
            buildQwertyRows();
        } else {
            buildAbcRows();
        }
    }

    @Override
    protected boolean handleKey(KeyboardKey key, boolean replacePrevious, float x, float y, final int[] keyCodes) {
        // The Cancel key reloads without touching preferences.
        if (key.getCode() == -46) {
            reload();
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        final SharedPreferences.Editor editor = prefs.edit();
        int keyCode = key.keyCode;
        boolean ethiopic = getActionListener() instanceof EthiopicIME;
        // Counts dialogs shown, stored per keyboard name; a value of 3 or more suppresses the
        // dialog.
        int warningCount = prefs.getInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", 0);
        boolean warningSuppressed = warningCount >= 3;
        // ask for confirmation until the warning was shown three times
        if (!warningSuppressed && keyCode != 0 && ethiopic) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(FynGeezApp.getInstance());
            // The pre-increment makes the title show the count including this showing, and that
            // incremented value is what gets saved below.
            dlgBuilder.setTitle("ያርጋግጡ ... (" + ++warningCount + ")")
                    .setMessage("🔔 የእንግሊዘኛ/LATIN ፊድሎች አቀማመጥ ወደ ABCD (መደዳ) አቀማመጥ እንዲቀየር ይፈልጋሉ??? \n\n\uD83D\uDD34 ከቀየሩ በኃላ ካልተመቸዎት እዚህ ቦታ ተመልስው(QWERTY) የሚለውን ቁልፍ ይምረጡ።")
                    .setPositiveButton("ቀይር", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // keyCode is captured by the listener; the variant is stored only when
                            // the positive button is pressed.
                            editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), keyCode);
                            editor.apply();
                            setVariant(keyCode);
                        }
                    }).setNegativeButton("ተመለስ", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button only reloads and leaves the stored variant as it was.
                    reload();
                }
            });

            dlgBuilder.setNeutralButton("እንደግና አትጠይቀኝ", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Writing 3 meets the warningSuppressed threshold, so later choices skip the dialog;
                    // this button does not change the variant.
                    editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", 3).apply();
                }
            });


            // The counter is written only when showDialogForIme returns true; otherwise nothing is
            // stored and the next choice asks again with the same count.
            if (GeezUiUtils.showDialogForIme(dlgBuilder.create(), (EthiopicIME) getActionListener())) {
                editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", warningCount).apply();
            }

            // Returns true whether or not the dialog appeared, so the key is consumed and setting
            // the variant is left to the dialog's buttons.
            return true;
        }

        // Reached when the warning is suppressed, the key code is 0, or the action listener is not
        // the input method; the key code itself becomes the stored variant.
        editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), keyCode);
        editor.apply();
        // Example: a key code of 1 is stored under the variant preference, and setVariant reloads,
        // so buildLayout picks the alphabetical rows.
        setVariant(keyCode);

        return true;
    }
}
