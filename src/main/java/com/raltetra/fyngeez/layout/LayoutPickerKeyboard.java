/*
 * Builds a five-row Latin typing layout whose letter keys carry extra accented characters, plus a
 * picker for choosing between two layout variants. buildLayout names the keyboard and builds the
 * typing rows. showLayoutChoices replaces them with the picker rows. While a pick is pending, both
 * dispatchKey and onKey hand keys to handleKey. handleKey saves the chosen variant in the default
 * shared preferences, either at once or after a confirmation dialog, and setVariant then reloads.
 * The preference key comes from the keyboard name, and a second key with a "_dont_show_warning"
 * suffix counts how often the dialog has been shown.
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

/**
 * Keyboard for Norwegian (nb, no, nn), with a layout variant picker. buildQwertyRows() builds the
 * five typing rows, and buildLayoutChoices() builds the picker rows shown while a pick is pending.
 */
public class LayoutPickerKeyboard extends KeyboardLayout {
    public LayoutPickerKeyboard(String locale, boolean mini) {
        super(locale, mini);
    }

    /**
     * Clears every row before adding five new ones, so calling it again replaces the layout
     * instead of stacking a second copy.
     */
    private void buildQwertyRows() {
        setUnlocked(false);
        setKeyboardMode(401);
        getRows().clear();

        final KeyboardRow row1 = KeyboardLayout.buildRow("1234567890", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        // On a mini keyboard the second string holds symbols. Otherwise the row is rebuilt with
        // digits as the second string, and the first build is dropped.
        KeyboardRow row2 = KeyboardLayout.createRow("qwertyuiop"+'\u00e5', "@#\u20ac\\^&*()! ");
        if (!isMini()){
            row2 = KeyboardLayout.createRow("qwertyuiop"+'\u00e5', "1234567890 ");
        }
        // Indexes follow the first string: 1 is 'w', 2 'e', 3 'r', 4 't', 5 'y', 6 'u', 7 'i' and
        // 8 'o'. Each extra string is appended to whatever outputText createRow gave that key.
        // 'q', 'p' and the last key get nothing.
        row2.keys[1].outputText += "\u0175";
        row2.keys[2].outputText += "\u011b\u0117\u0119\u0115\u0259" + '\u00e8' + '\u00e9' + '\u00ea' + '\u00eb' + '\u0113';
        row2.keys[3].outputText += "\u0155\u0159\u0157";
        row2.keys[4].outputText += '\u00fe' + "\u0165\u021b\u0163\u0167";
        row2.keys[5].outputText += '\u00fd' + "\u0133" + '\u0177' + '\u00ff' + '\u00a5';
        row2.keys[6].outputText += "\u0173\u0171\u016f\u016b\u00fc\u00fb\u00fa\u00f9\u0169\u016d";
        row2.keys[7].outputText += "\u0131\u012f\u0133\u012b\u00ef\u00ee\u00ed\u00ec\u00ef\u0129\u012d";
        row2.keys[8].outputText += "\u0153\u0151\u00f6\u00f5\u00f4\u00f3\u00f2\u00ba\u014f\u014d";
        // Eleven keys from "asdfghjkl" plus two more letters. Only indexes 0 to 8, 'a' to 'l', get
        // extra characters.
        final KeyboardRow row3 = KeyboardLayout.createRow("asdfghjkl" + '\u00f8' + '\u00e6', "`[]{}<>^\u00A1  ");
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row3.keys[0].outputText += "\u0101\u0103\u0105\u00e0\u00e1\u00e2\u00e3\u00e4\u00AA\u00e3";
        row3.keys[1].outputText += "\u00df\u00A7\u015b\u0161\u015f\u015d\u017f";
        row3.keys[2].outputText += "\u010f\u0111\u010f";
        row3.keys[3].outputText += '\u00A3';
        row3.keys[4].outputText += "\u0123\u011f\u011d\u0121";
        row3.keys[5].outputText += "\u0125";
        row3.keys[6].outputText += "\u0135";
        row3.keys[7].outputText += "\u0137\u0138";
        row3.keys[8].outputText += "\u0142\u013e\u013c\u013a\u0140";

        // Index 0 becomes the shift key and the last index becomes the delete key. Of the letters,
        // only 'z' (1), 'c' (3) and 'n' (6) get extras.
        KeyboardRow row4 = KeyboardLayout.createRow("^zxcvbnm" + '\u2206', " ;%$~+-=? ");
        row4.keys[1].outputText += "\u017a\u017c\u017e";
        row4.keys[3].outputText += "\u00e7\u0107\u010d\u0109\u010b\u00A9";
        row4.keys[6].outputText += "\u0148\u0146\u0144\u00f1\u014b\u0149";

        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES;
        // The label is cleared so the key shows its icon, and outputText is emptied so it no
        // longer types the character it was built from.
        final KeyboardKey shiftKey = row4.keys[0];
        shiftKey.label = null;
        shiftKey.outputText = "";
        shiftKey.iconResId = R.drawable.sym_keyboard_shift;
        shiftKey.keyCode = Keyboard.KEYCODE_SHIFT;
        shiftKey.repeatable = true;
        shiftKey.rightMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        setShiftKey(shiftKey);

        final KeyboardKey delKey = row4.keys[row4.keys.length - 1];
        delKey.label = null;
        delKey.outputText = "";
        delKey.iconResId = R.drawable.sym_keyboard_delete;
        delKey.keyCode = Keyboard.KEYCODE_DELETE;
        delKey.leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        delKey.setActive(true);
        delKey.repeatable = true;

        // Build UI
        KeyboardRow row5 = KeyboardLayout.buildRow("?\u272a? ?>", null, true, KeyboardRow.RowType.ROW_TYPE_NORMAL);

        final KeyboardKey moreKey = row5.keys[0];
        moreKey.label = "?12";
        moreKey.scale = 1.5f;
        moreKey.outputText = "";
        moreKey.repeatable = true;
        moreKey.keyCode = -17;

        final KeyboardKey languageKey = row5.keys[1];
        languageKey.repeatable = true;
        languageKey.keyCode = -6;
        languageKey.label = "";
        languageKey.iconResId = R.drawable.ic_action_language;
        languageKey.hasPopup = true;
        // Two characters give two popup keys: index 0 gets the settings icon and index 1 the theme
        // icon.
        languageKey.popupKeys = KeyboardLayout.createRow("\u222bt", null).keys;
        KeyboardKey key = languageKey.popupKeys[0];
        key.keyCode = -472;
        key.iconResId = R.drawable.ic_action_settimg;
        key = languageKey.popupKeys[1];
        key.keyCode = -93;
        key.iconResId = R.drawable.ic_theme;

        final KeyboardKey nextKey = row5.keys[row5.keys.length - 1];
        nextKey.label = "";
        nextKey.iconResId = R.drawable.sym_keyboard_return;
        nextKey.scale = 1.5f;
        nextKey.outputText = "";
        nextKey.keyCode = 10;
        setActionKey(nextKey);

        final KeyboardKey spaceKey = row5.keys[3];
        spaceKey.setScale(-1);
        spaceKey.setActive(true);
        spaceKey.iconResId = R.drawable.sym_keyboard_space;
        spaceKey.keyCode = 32;
        spaceKey.repeatable = false;
        setSpaceKey(spaceKey);

        final KeyboardKey punct = row5.keys[row5.keys.length - 2];
        punct.popupKeys = KeyboardLayout.createRow(";:'\"~@&#!()?", null).keys;
        punct.label = ".";
        setPeriodKey(punct);

        // The comma key and the first key of its popup both carry code -71 and the voice icon.
        // That code sits on the comma key as its alternate code and on the popup key as its main
        // code.
        final KeyboardKey comma = row5.keys[2];
        comma.altIconResId = R.drawable.sym_keyboard_voice;
        comma.altKeyCode = -71;
        comma.label = ",";
        comma.outputText = "";
        comma.popupKeys = KeyboardLayout.createRow("\u2202-_\"`!~.?<>=", null).keys;
        final KeyboardKey voiceKey = comma.popupKeys[0];
        voiceKey.keyCode = -71;
        voiceKey.iconResId = R.drawable.sym_keyboard_voice;
        comma.scale = 1;
        setCommaKey(comma);

        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);
        addRow(row5);
    }

    /**
     * Adds rows without clearing any. The stored variant defaults to 0 when none is saved, and
     * each choice key is hidden when it matches that variant. For example, with variant 1 stored,
     * Standard is visible and Simple is hidden.
     */
    private void buildLayoutChoices() {
        setUnlocked(true);
        setKeyboardMode(429451);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        final int currentVariant = prefs.getInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), 0);

        final KeyboardRow row1 = KeyboardLayout.buildRow("01", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        // This row has no keys, and the same instance is added twice between the choice row and
        // the cancel row.
        final KeyboardRow row2 = new KeyboardRow();
        final KeyboardRow row3 = KeyboardLayout.buildRow("0", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        // Code -46 is the first thing handleKey checks: it reloads without saving anything.
        row3.keys[0].keyCode = -46;
        row3.keys[0].outputText = "Cancel";
        row3.keys[0].hasPopup = true;
        row3.keys[0].repeatable = true;
        row3.keys[0].iconResId = R.drawable.ic_action_back;
        KeyboardKey key = row1.keys[0];
        // Visibility compares the stored variant with 0 and 1, the same values handleKey saves
        // from a chosen key's keyCode.
        configureKey(key, "Standard", 0, "QWERTY", 0);
        key.visible = currentVariant != 0;

        key = row1.keys[1];
        configureKey(key, "Simple", 0, "ABCDEF", 1);
        key.visible = 1 != currentVariant;

        addRow(row1);
        addRow(row2);
        addRow(row2);
        addRow(row3);
    }

    /**
     * Swaps in the picker rows and returns true. The rows are cleared here because
     * buildLayoutChoices only adds rows.
     */
    @Override
    protected boolean showLayoutChoices() {
        getRows().clear();
        buildLayoutChoices();
        notifyListener();
        return true;
    }

    @Override
    public void dispatchKey(KeyboardKey key, int[] nearby, boolean replacePrevious, float x, float y) {
        // The handleKey shown here returns true on every path, so while a pick is pending no key
        // reaches the inherited dispatch.
        if (hasPendingLayout()) {
            if (handleKey(key, replacePrevious, x, y, nearby)) {
                return;
            }
        }
        super.dispatchKey(key, nearby, replacePrevious, x, y);
    }

    @Override
    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {
        // Same routing as dispatchKey: a pending pick keeps the key away from the inherited onKey.
        if (hasPendingLayout()) {
            if (handleKey(key, replacePrevious, x, y, nearby)) {
                return;
            }
        }
        super.onKey(key, replacePrevious, x, y, nearby);
    }

    @Override
    public void setVariant(int variant) {
        super.setVariant(variant);
        // Reloading after the inherited setVariant lets the new variant take effect on the keys.
        reload();
    }

    @Override
    public void buildLayout() {
        super.buildLayout();
        // The name must be set before buildQwertyRows runs, because getKeyboardName supplies the
        // preference keys used by the picker.
        setKeyboardName("qwerty");
        setKeyboardMode(401);
        buildQwertyRows();
    }

    @Override
    protected boolean handleKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {
        // Cancel reloads and returns before any preference is touched.
        if (key.getCode() == -46) {
            reload();
            return true;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        final SharedPreferences.Editor editor = prefs.edit();
        final int keyCode = key.keyCode;
        // isImeOn is true whenever any action listener is set.
        final boolean isImeOn = getActionListener() != null || getActionListener() instanceof EthiopicIME;
        // The counter grows each time the dialog is shown. Once it reaches 3, further picks are
        // saved without asking.
        final int warningCount = prefs.getInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", 0);
        final boolean warningSuppressed = warningCount >=3;
        // Three cases save and apply at once, with no dialog: the warning is suppressed, the
        // Standard variant (0) was picked, or there is no listener. Example: Simple (1) picked, a
        // listener set and a counter of 2 means the dialog is shown with "(3)" in its title.
        if (warningSuppressed || keyCode == 0 || !isImeOn){
            editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), keyCode);
            editor.apply();
            setVariant(keyCode);
            return true;
        }

        // The dialog is built on the application context, and showDialogForIme is given the IME to
        // show it from.
        AlertDialog.Builder builder = new AlertDialog.Builder(FynGeezApp.getInstance());

        // The title number is the count of this showing, one more than the stored counter.
        builder.setTitle("\u12eb\u122d\u130b\u130d\u1321 ... (" + (warningCount+1) + ")")
                .setMessage("\ud83d\udd14 \u12e8\u12a5\u1295\u130d\u120a\u12d8\u129b/LATIN \u134a\u12f5\u120e\u127d \u12a0\u1240\u121b\u1218\u1325 \u12c8\u12f0 ABCD (\u1218\u12f0\u12f3) \u12a0\u1240\u121b\u1218\u1325 \u12a5\u1295\u12f2\u1240\u12e8\u122d \u12ed\u1348\u120d\u130b\u1209??? \n\n\ud83d\udd34 \u12a8\u1240\u12e8\u1229 \u1260\u1283\u120b \u12ab\u120d\u1270\u1218\u1278\u12ce\u1275 \u12a5\u12da\u1205 \u1266\u1273 \u1270\u1218\u120d\u1235\u12cd(QWERTY) \u12e8\u121a\u1208\u12cd\u1295 \u1241\u120d\u134d \u12ed\u121d\u1228\u1321\u1362")
                .setPositiveButton("\u1240\u12ed\u122d", new DialogInterface.OnClickListener() {
                    // Confirming saves and applies the variant exactly as the quick path above
                    // does.
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()), keyCode);
                        editor.apply();
                        setVariant(keyCode);
                    }
                })
                .setNegativeButton("\u1270\u1218\u1208\u1235", new DialogInterface.OnClickListener() {
                    // Declining reloads without saving, so the previous variant stays.
                    public void onClick(DialogInterface dialog, int id) {
                        reload();
                    }
                });
        builder.setNeutralButton("\u12a5\u1295\u12f0\u130d\u1293 \u12a0\u1275\u1320\u12ed\u1240\u129d", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes 3, the threshold checked above, so later picks skip the dialog. The
                // variant itself is not changed by this button.
                editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", 3).apply();
            }
        });
        final AlertDialog alertDialog = builder.create();

        // The counter only goes up when showDialogForIme reports that the dialog was shown.
        if (GeezUiUtils.showDialogForIme(alertDialog, (EthiopicIME) getActionListener())){
            editor.putInt(LayoutVariant.appendLayoutVariant(getKeyboardName()) + "_dont_show_warning", warningCount + 1).apply();
        }
        // Returns true even while the dialog is still open, so the key is never passed on to the
        // inherited handling.
        return true;
    }
}
