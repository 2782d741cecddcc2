/*
 * Builds an Ethiopic letter keyboard on top of KeyboardLayout and handles its key presses.
 * buildLayout and clearSavedState draw the lowercase rows, and key code -28 in onKey swaps between
 * lowercase and uppercase rows. After a base letter press, updateHighlightedKeys writes derived
 * codes into seven blank slots of the letter rows and hands those keys to the listener as
 * candidates. layoutState, highlightedKeys and lastWasBaseKey carry state from one press to the
 * next, and isComposing reports lastWasBaseKey. showLayoutChoices swaps in a picker whose presses
 * go to handleKey, which stores the chosen variant under "geez_layout", sometimes after a
 * confirmation dialog, and then reloads.
 */
package com.raltetra.fyngeez.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.util.ArrayList;

public class GeezKeyboard extends KeyboardLayout {

    /**
     * the available Geez codes in position of the QWERTY keys (lower and upper) of Ethiopic scripts
     **/
    Integer geezCodes[] = {0x1200, 0x1208, 0x1210, 0x1218, 0x1220, 0x1228, 0x1230, 0x1238, 0x1240, 0x1250, 0x1260,
            0x1268, 0x1270, 0x1278, 0x1280, 0x1290, 0x1298, 0x12a0, 0x12a8, 0x12b8, 0x12c8, 0x12d0, 0x12d8, 0x12e0,
            0x12e8, 0x12f0, 0x1300, 0x1308, 0x1320, 0x1328, 0x1330, 0x1338, 0x1340, 0x1348, 0x1350, 0x1361, 0x12b0,
            0x12f8, 0x1318};

    /**
     * Keys that updateHighlightedKeys last filled. The list is created on first use, cleared and
     * refilled on each call, and passed to the listener as candidates.
     */
    private ArrayList<KeyboardKey> highlightedKeys;
    /**
     * True when the previous press handled by onKey was a base key. onKey sets it from isBaseKey
     * at the end of every press except code-0 text keys, which return early.
     */
    private boolean lastWasBaseKey;
    /**
     * Result of isGeezKey for the press being handled; onKey copies it into lastWasBaseKey when it
     * finishes.
     */
    private boolean isBaseKey;
    /**
     * Read only in buildLayout, where it picks keyboard mode 605 over 603.
     */
    private boolean useAltLayout = false;

    /**
     * onKey flips layoutState between these two values on key code -28; rebuildKeys and
     * clearSavedState set it back to lowercase.
     */
    private int LAYOUT_LOWERCASE = 1;
    private int LAYOUT_UPPERCASE = 2;
    private int layoutState = LAYOUT_LOWERCASE;

    public GeezKeyboard(String locale, boolean mini) {
        super(locale, mini);
    }

    public GeezKeyboard(String locale, boolean mini, boolean useAltLayout) {
        this(locale, mini);
        this.useAltLayout = useAltLayout;
    }

    /**
     * Replaces all rows with fresh lowercase ones and resets layoutState. onKey calls it after a
     * base letter in the uppercase layout, so uppercase lasts for one letter. The new rows have
     * blank slots until onKey calls updateHighlightedKeys again.
     */
    private void rebuildKeys() {
        // layout to fill
        clearRows();

        buildLowerLayout();
        layoutState = LAYOUT_LOWERCASE;
        notifyListener();
    }

    /**
     * Builds the uppercase rows: a top row added only on mini keyboards, two letter rows with
     * blank slots, the shift/delete row and the bottom row. Rows are appended with addRow, so
     * callers clear the rows first.
     */
    private void buildUpperLayout() {
        // The upper and lower layouts share this mode and start locked; the picker in buildLayoutChoices()
        // unlocks the keyboard.
        setKeyboardMode(603);
        setUnlocked(false);

        // top row
        KeyboardRow row1 = KeyboardLayout.buildRow("\u1369\u136A\u136B\u136C\u136D\u136E\u136F\u1370\u1371\u1372", "", false, KeyboardRow.RowType.ROW_TYPE_MINI);
        KeyboardRow row2, row3, row4;
        // The two row-2 label strings differ only in their first letter, chosen by whether the
        // locale language starts with "ti". The spaces at indices 2, 6, 7 and 8 are slots that
        // updateHighlightedKeys fills.
        if (getLocale().getLanguage().startsWith("ti"))
            row2 = KeyboardLayout.createRow("\u1240\u12c8 \u1228\u1320\u1338   \u1330", "QWERTYUIOP");
        else
            row2 = KeyboardLayout.createRow("\u1250\u12c8 \u1228\u1320\u1338   \u1330", "QWERTYUIOP");
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        // Eleven labels against eleven key letters; the leading space and the two trailing spaces
        // are slots 0, 9 and 10 for updateHighlightedKeys.
        row3 = KeyboardLayout.createRow(" \u1220\u12f8\u12b0\u1318\u1210\u1280\u12b8\u1340  ", "ASDFGHJKLé?");
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        // Key 9 keeps this output text and popup flag after updateHighlightedKeys replaces its
        // label.
        row3.keys[9].outputText = "ie";
        row3.keys[9].hasPopup = true;
        // Nine keys: the caret becomes the shift key below and the trailing space becomes the
        // delete key.
        row4 = KeyboardLayout.createRow("^\u12e0\u12d0\u1328\u1268\u1260\u1298\u1218 ", " ZXCVBNM ");

        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        // Shift key. onKey checks code -28 to swap layouts; the locked icon marks the uppercase
        // state, while the lowercase layout uses the plain shift icon.
        row4.keys[0].label = null;
        row4.keys[0].outputText = "";
        row4.keys[0].scale = 1.5f;
        row4.keys[0].iconResId = R.drawable.sym_keyboard_shift_locked;
        row4.keys[0].keyCode = -28; // geez shift

        // added margin
        row4.keys[0].rightMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        row4.keys[0].repeatable = true;

        // Delete key at the end of the row, given the same margin as shift, on its inner side.
        KeyboardKey deleteKey = row4.keys[row4.keys.length - 1];
        deleteKey.label = null;
        deleteKey.outputText = "";
        deleteKey.scale = 1.5f;
        deleteKey.iconResId = R.drawable.sym_keyboard_delete;
        deleteKey.keyCode = Keyboard.KEYCODE_DELETE;
        deleteKey.setActive(true);
        deleteKey.leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        deleteKey.repeatable = true;

        // bottom row
        KeyboardRow row5 = KeyboardLayout.buildRow("?✪፣ ።>", "      ", false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        // Six bottom keys by index: 0 switches to symbols (-17), 1 is the language key with a
        // two-key popup, 2 and 4 are punctuation, 3 is space, and 5 is the action key with code
        // 10.
        row5.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;

        row5.keys[0].label = "?12";
        row5.keys[0].scale = 1.5f;
        row5.keys[0].outputText = "";
        row5.keys[0].repeatable = true;
        row5.keys[0].keyCode = -17; //switch to symbol keyboard

        row5.keys[1].repeatable = true;
        row5.keys[1].keyCode = -6; //custom keycode
        row5.keys[1].label = "";
        row5.keys[1].iconResId = R.drawable.ic_action_language;
        // Two popup keys from a two-character row. Both get their codes and icons replaced, so the
        // characters only set the count.
        row5.keys[1].popupKeys = createRow("∫.", null).keys;
        row5.keys[1].popupKeys[0].keyCode = -472;
        row5.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;
        row5.keys[1].popupKeys[1].keyCode = -93; //custom keycode
        row5.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;

        row5.keys[row5.keys.length - 1].label = "";
        row5.keys[row5.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
        row5.keys[row5.keys.length - 1].scale = 1.5f;
        row5.keys[row5.keys.length - 1].repeatable = true;
        row5.keys[row5.keys.length - 1].outputText = "";
        row5.keys[row5.keys.length - 1].keyCode = 10;
        // Registered with the base class as the action key; the lowercase layout does the same.
        setActionKey(row5.keys[row5.keys.length - 1]);

        row5.keys[3].setScale(-1);
        row5.keys[3].iconResId = R.drawable.sym_keyboard_space;
        row5.keys[3].repeatable = false;
        row5.keys[3].keyCode = ' ';
        setSpaceKey(row5.keys[3]);

        row5.keys[2].repeatable = true;
        row5.keys[2].label = "፣";
        row5.keys[4].label = "።";
        row5.keys[4].repeatable = true;

        // Popup of the full-stop key; the lowercase layout uses a different character list.
        row5.keys[4].popupKeys = createRowFromChars("\u1361\u1363\u1364\u1365\u1366\u1367\u1368\u1369\u136a\u136b\u136c\u136d\u136e\u136f\u1370\u1371\u1372\u1373", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL).keys;

        // The extra top row exists only on mini keyboards. updateHighlightedKeys detects it from
        // row 0's row type and shifts its row indices by one.
        if (isMini())
            addRow(row1);

        addRow(row2);
        addRow(row3);
        addRow(row4);
        addRow(row5);
    }

    /**
     * Builds lowercase rows with the same shape and slots as buildUpperLayout, so
     * updateHighlightedKeys can fill either. The differences are the top row, the letters, the
     * shift icon, the language key's popup flag and the full-stop popup list.
     */
    private void buildLowerLayout() {

        setKeyboardMode(603);
        setUnlocked(false);

        // top row
        KeyboardRow row1 = KeyboardLayout.buildRow("1234567890", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);
        KeyboardRow row2, row3, row4 , row5;
        // Same locale choice as in the uppercase layout; only the first letter of row 2 differs.
        if (getLocale().getLanguage().startsWith("ti"))
            row2 = KeyboardLayout.createRow("\u1250\u12c8 \u1228\u1270\u12e8   \u1350", "qwertyuiop");
        else
            row2 = KeyboardLayout.createRow("ቀወ ረተየ   ፐ", "qwertyuiop");

        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row3 = KeyboardLayout.createRow(" ሰደፈገሀጀከለ  ", "asdfghjklé?");
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        row3.keys[9].outputText = "ie";
        row3.keys[9].hasPopup = true;
        row4 = KeyboardLayout.createRow("^\u12d8\u12a0\u1278\u1238\u1260\u1290\u1218 ", " zxcvbnm ");

        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row4.keys[0].label = null;
        row4.keys[0].outputText = "";
        row4.keys[0].iconResId = R.drawable.sym_keyboard_shift;
        row4.keys[0].keyCode = -28; // geez shift
        // added margin
        row4.keys[0].rightMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        row4.keys[0].scale = 1.5f;
        row4.keys[0].repeatable = true;

        KeyboardKey deleteKey = row4.keys[row4.keys.length - 1];
        deleteKey.label = null;
        deleteKey.outputText = "";
        deleteKey.iconResId = R.drawable.sym_keyboard_delete;
        deleteKey.keyCode = Keyboard.KEYCODE_DELETE;
        deleteKey.setActive(true);
        deleteKey.scale = 1.5f;
        // added margin
        deleteKey.leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        deleteKey.repeatable = true;

        // bottom row
        row5 = KeyboardLayout.buildRow("?✪፣ ።>", "      ", false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        row5.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;

        row5.keys[0].label = "?12";
        row5.keys[0].scale = 1.5f;
        row5.keys[0].outputText = "";
        row5.keys[0].repeatable = true;
        row5.keys[0].keyCode = -17; //switch to symbol keyboard

        row5.keys[1].repeatable = true;
        row5.keys[1].keyCode = -6; //custom keycode
        row5.keys[1].label = "";
        row5.keys[1].iconResId = R.drawable.ic_action_language;
        // Only this layout marks the language key as having a popup; both layouts give it the same
        // popup keys.
        row5.keys[1].hasPopup = true;

        row5.keys[1].popupKeys = createRow("∫.", null).keys;
        row5.keys[1].popupKeys[0].keyCode = -472;
        row5.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;

        row5.keys[1].popupKeys[1].keyCode = -93; //custom keycode
        row5.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;

        row5.keys[row5.keys.length - 1].label = "";
        row5.keys[row5.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
        row5.keys[row5.keys.length - 1].scale = 1.5f;
        row5.keys[row5.keys.length - 1].repeatable = true;
        row5.keys[row5.keys.length - 1].outputText = "";
        row5.keys[row5.keys.length - 1].keyCode = 10;
        setActionKey(row5.keys[row5.keys.length - 1]);

        row5.keys[3].setScale(-1.0f);
        row5.keys[3].iconResId = R.drawable.sym_keyboard_space;
        row5.keys[3].repeatable = false;
        row5.keys[3].keyCode = ' ';
        setSpaceKey(row5.keys[3]);

        row5.keys[2].repeatable = true;
        row5.keys[2].label = "፣";
        row5.keys[4].label = "።";
        row5.keys[4].repeatable = true;

        row5.keys[4].popupKeys = createRowFromChars("\u12b4\u12b2\u12b0\u12b5\u1248\u124a\u124d\u124c\u1310\u1312\u1315\u1314\u1361\u1363\u1364\u1365\u1366\u1367\u1368",
                null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL).keys;

        if (isMini())
            addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);
        addRow(row5);
    }

    /**
     * Maps a character through GeezLayoutKeyboard.mapKeyChar; updateHighlightedKeys uses it for
     * the last slot of the second letter row.
     */
    public static char convertChar(char c) {
        return GeezLayoutKeyboard.mapKeyChar(c);
    }

    /**
     * Decides whether a key is a base letter. Negative codes and 0x1361 are not; 0x1362 is.
     * Otherwise the key code minus getCharOffset() must equal a geezCodes entry. Example with
     * offset 0: 0x1208 matches an entry and is a base key; 0x120B falls in 0x1209..0x120F and
     * returns false; a code past every block also returns false.
     */
    public boolean isGeezKey(KeyboardKey key, int c) {
        if (key.getCode() < 0)
            return false;

        if (key.getCode() == 0x1362)
            return true;

        if (key.getCode() == 0x1361)
            return false;

        // Entries are checked in array order, stopping at the first exact match or the first block
        // that contains the code.
        int delta = key.getCode() - getCharOffset();
        for (Integer next : geezCodes)
            if (delta == next || delta == 0x1362)
                return true;
            else if (delta > next && next + 8 > delta)
                return false;

        return false;
    }

    /**
     * Codes that are not base letters but still refill the slots in onKey, compared without any
     * offset.
     */
    public boolean isSpecialCode(int code) {
        if (code == 0x1362)
            return true;
        if (code == 0x1369)
            return true;

        return false;
    }

    private boolean isInHighlightList(KeyboardKey key) {
        if (highlightedKeys == null || key == null)
            return false;

        return highlightedKeys.contains(key);
    }

    /**
     * Rebuilds lowercase rows and resets the slots to the default base 0x12A0 plus the offset. The
     * rows must be built first because updateHighlightedKeys writes into them.
     */
    @Override
    public void clearSavedState() {
        super.clearSavedState();

        // layout to fill
        clearRows();

        buildLowerLayout();
        updateHighlightedKeys(getCharOffset() + 0x12A0);
        layoutState = LAYOUT_LOWERCASE;
        notifyListener();
    }

    /**
     * Replaces the rows with the layout picker built by buildLayoutChoices() and always returns true.
     */
    @Override
    protected boolean showLayoutChoices() {
        // buildLayoutChoices appends rows, so the current rows are emptied first.
        getRows().clear();
        buildLayoutChoices();
        notifyListener();
        return true;
    }

    /**
     * True right after a base letter press, until the next press that is not a code-0 text key.
     */
    @Override
    public boolean isComposing() {
        return lastWasBaseKey;
    }

    /**
     * Builds the layout picker: three rows of two option keys, an empty row, and a one-key row
     * holding the cancel key. The keyboard is unlocked and put into mode 429451.
     */
    public void buildLayoutChoices() {

        setUnlocked(true);

        setKeyboardMode(429451);

        // set the default layout
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        // A missing value means layout 0; parseInt throws NumberFormatException if the stored
        // string is not a plain integer.
        int current = Integer.parseInt(sharedPreferences.getString("geez_layout", "0"));


        KeyboardRow row1 = KeyboardLayout.buildRow("01", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow row2 = KeyboardLayout.buildRow("01", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow row3 = KeyboardLayout.buildRow("01", null, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        // Empty row between the options and the cancel row.
        KeyboardRow row4 = new KeyboardRow();
        KeyboardRow row5 = KeyboardLayout.buildRow(" ", null, false, KeyboardRow.RowType.ROW_TYPE_MINI);

        // Cancel key: handleKey checks -46 first and only reloads, without saving.
        row5.keys[0].keyCode = -46;
        row5.keys[0].outputText = "Cancel";
        row5.keys[0].hasPopup = true;
        row5.keys[0].repeatable = true;
        row5.keys[0].iconResId = R.drawable.ic_action_back;

        KeyboardKey visKey = row1.keys[0];

        // Each option passes a number from 0 to 5 last and is hidden when that number equals the
        // stored layout, so the current layout never appears as a choice. Example: a stored 3
        // hides the second key of row 2.
        configureKey(row1.keys[0], "\u1200\u1208\u1210\u1218\uff08\u1200\u130d\u12dd\uff09", 0, "⌨SIMPLE", 0);
        visKey.visible = (current != 0);

        visKey = row2.keys[0];
        configureKey(row2.keys[0], "ህልሕም（ሳድስ）", 0, "⌨SIMPLE", 0x0001);
        visKey.visible = (1 != current);

        visKey = row1.keys[1];
        configureKey(row1.keys[1], "\u1240\u12c8\u1228\u1270\uff08\u1200\u130d\u12dd\uff09", 0, "⌨QWERTY", 0x0002);
        visKey.visible = (2 != current);

        visKey = row2.keys[1];
        configureKey(row2.keys[1], "\u1245\u12cd\u122d\u1275\uff08\u1233\u12f5\u1235\uff09", 0, "⌨QWERTY", 0x0003);
        visKey.visible = (3 != current);

        visKey = row3.keys[0];
        configureKey(row3.keys[0], "\u1260\u12a5\u1295\u130d\u120a\u12d8\u129b\uff08\u1200\u130d\u12dd\uff09", 0, "⌨USING ENGLISH", 0x0004);
        visKey.visible = (4 != current);

        visKey = row3.keys[1];
        configureKey(row3.keys[1], "በእንግሊዘኛ（ሳድስ）", 0, "⌨USING ENGLISH", 0x0005);
        visKey.visible = (5 != current);

        addRow(row1);
        addRow(row2);
        addRow(row3);
        addRow(row4);
        addRow(row5);
    }

    /**
     * Handles a press. With a pending layout the press goes to handleKey, which in this class
     * returns true on every path, so the letter handling is skipped. Otherwise code-0 keys send
     * their text, -28 swaps layouts, and other keys update the slots, go to the action listener
     * and return uppercase to lowercase after a base letter.
     */
    @Override
    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {

        // Key handler
        if (!hasPendingLayout() || !handleKey(key, replacePrevious, x, y, nearby)) {

            // Code-0 keys only send their text and return, leaving lastWasBaseKey and the slots
            // unchanged.
            if (key.getCode() == 0) {
                if (!TextUtils.isEmpty(key.outputText) && getActionListener() != null) {
                    getActionListener().onText(key.getOutputText());
                }
                return;
            }

            // computeNearbyKeys returns a single code while currentKey is null, so it is set
            // before the listener call.
            currentKey = key;

            isBaseKey = isGeezKey(key, Keyboard.KEYCODE_SHIFT);

            // Layout swap. Rows are cleared because the build methods append, and the slots go
            // back to the default base.
            if (key.getCode() == -28) {

                clearRows();
                if (layoutState == LAYOUT_LOWERCASE) {
                    layoutState = LAYOUT_UPPERCASE;
                    buildUpperLayout();
                } else {
                    layoutState = LAYOUT_LOWERCASE;
                    buildLowerLayout();
                }

                updateHighlightedKeys(getCharOffset() + 0x12A0);
                notifyListener();
            } else {

                if (isBaseKey) {
                    // Cleared before onKey, so a base key press is never reported as
                    // combining with a previous one.
                    lastWasBaseKey = false;
                    // Fills the slots with the codes derived from the pressed base letter.
                    updateHighlightedKeys(key.getCode());
                } else if (isSpecialCode(key.getCode())) {
                    // 0x1362 and 0x1369 also refill the slots without counting as base keys.
                    updateHighlightedKeys(key.getCode());
                }

                if (getActionListener() != null) {
                    // A base key passes x as -1, so computeNearbyKeys offers its code and the
                    // seven after it; other keys pass y as -1 and get just their code. The last
                    // argument is true only when the previous press was a base letter and this key
                    // is one of its slots, and after such a press the slots return to the default
                    // base. A second base letter in a row sends false because lastWasBaseKey was
                    // cleared above.
                    getActionListener().onKey(key.getCode(), computeNearbyKeys(key,
                            (isBaseKey) ? -1 : x, (isBaseKey) ? y : -1), (int) x, (int) y, lastWasBaseKey && isInHighlightList(key));
                    if (lastWasBaseKey && isInHighlightList(key))
                        updateHighlightedKeys(getCharOffset() + 0x12A0);
                }

                // update the letters if we're in the upper layout
                if (isBaseKey && layoutState == LAYOUT_UPPERCASE) {
                    // clear
                    rebuildKeys();
                    // rebuildKeys made new key objects, so the slots are refilled for the same
                    // base code on the new rows.
                    updateHighlightedKeys(key.getCode());
                }
            }

            // update
            lastWasBaseKey = isBaseKey;
        }
    }

    @Override
    public void notifyListener() {
        super.notifyListener();
    }

    /**
     * Base setup, then lowercase rows and default slots; the rows must exist before
     * updateHighlightedKeys runs.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();
        setKeyboardName("geez");
        setKeyboardMode(useAltLayout ? 605 : 603);
        buildLowerLayout();
        updateHighlightedKeys(getCharOffset() + 0x12A0);
    }

    /**
     * Forwards to onKey with its parameters reordered.
     */
    @Override
    public void dispatchKey(KeyboardKey key, int[] nearby, boolean replacePrevious, float x, float y) {
        onKey(key, replacePrevious, x, y, nearby);
    }

    /**
     * Writes the vowel forms of the base character `code` into fixed slots of the two letter rows
     * and records them as highlighted keys. The slots are the blank positions in the row label
     * strings: row 2 indices 2, 6, 7, 8 and row 3 indices 0, 9, 10. So row 2 needs at least 9 keys
     * and row 3 at least 11. Call this only after buildLowerLayout or buildUpperLayout, never on
     * the two-key picker rows from buildLayoutChoices().
     */
    private void updateHighlightedKeys(int code) {
        // Row 0 is the extra top row only on mini keyboards; in that case the letter rows start at
        // index 1.
        boolean hasMiniLayout = isMini() && getRow(0) != null && getRow(0).rowType == KeyboardRow.RowType.ROW_TYPE_MINI;

        int offset = hasMiniLayout ? 1 : 0;
        if (highlightedKeys == null)
            highlightedKeys = new ArrayList<>();
        else
            highlightedKeys.clear();

        // uc is the relative base code. Example with offset 0 and base 0x1208: row 2 keys 2, 6, 7
        // and 8 get 0x120D, 0x1209, 0x120A and 0x120E, and row 3 keys 0, 9 and 10 get 0x120B,
        // 0x120C and convertChar(0x1208). Code 0x1362 gives uc 0x1361 instead, which keeps key 6
        // at 0x1361 and sets key 2 to 0x1366.
        int uc = (code != 0x1362) ? code - getCharOffset() : code - 1;

        getRow(offset).keys[2].label = "".concat(String.valueOf((char) (uc != 0x1361 ? uc + 5 - getCharOffset() : uc + 5)));
        getRow(offset).keys[2].repeatable = true;
        highlightedKeys.add(getRow(offset).keys[2]);

        getRow(offset).keys[6].label = "".concat(String.valueOf((char) (uc == 0x1361 ? uc : uc + 1)));
        getRow(offset).keys[6].repeatable = true;
        highlightedKeys.add(getRow(offset).keys[6]);

        getRow(offset).keys[7].label = "".concat(String.valueOf((char) (uc + 2)));
        getRow(offset).keys[7].repeatable = true;
        highlightedKeys.add(getRow(offset).keys[7]);

        getRow(offset).keys[8].label = "".concat(String.valueOf((char) (uc + 6)));
        getRow(offset).keys[8].repeatable = true;
        highlightedKeys.add(getRow(offset).keys[8]);

        // With the extra top row the second letter row is at index 2, otherwise at index 1.
        getRow(offset != 0 ? 2 : 1).keys[0].label = "".concat(String.valueOf((char) (uc + 3)));
        getRow(offset != 0 ? 2 : 1).keys[0].repeatable = true;
        highlightedKeys.add(getRow(offset != 0 ? 2 : 1).keys[0]);

        getRow(offset != 0 ? 2 : 1).keys[10].label = "".concat(String.valueOf(convertChar((char) uc)));
        getRow(offset != 0 ? 2 : 1).keys[10].repeatable = true;
        highlightedKeys.add(getRow(offset != 0 ? 2 : 1).keys[10]);

        getRow(offset != 0 ? 2 : 1).keys[9].label = "".concat(String.valueOf((char) (uc + 4)));
        getRow(offset != 0 ? 2 : 1).keys[9].repeatable = true;
        highlightedKeys.add(getRow(offset != 0 ? 2 : 1).keys[9]);

        // The same list object is handed over on every call and is cleared and refilled on the
        // next one.
        if (getListener() != null)
            getListener().setCandidates(highlightedKeys);
    }

    /**
     * Returns the codes to offer for a press, with the pressed code first. A key with no owner, a
     * null currentKey, or a code below 4000 gets only its own code.
     */
    @Override
    public int[] computeNearbyKeys(KeyboardKey referenceKey, float x, float y) {
        if (referenceKey.owner == null)
            return new int[]{referenceKey.getCode()};

        int code = referenceKey.getCode();

        if (currentKey == null || code < 4000)
            return new int[]{referenceKey.getCode()};

        // keyCodes is an inherited field. It is replaced on each call, and the returned array is
        // that field.
        int nearbyKeys = 8;
        keyCodes = new int[nearbyKeys];
        int nearbyCodeIdx = -1;
        // With a negative x the candidates are code..code+7, with the pressed code first.
        // Example: 0x1200 gives 0x1200..0x1207. Otherwise start is y; onKey passes -1
        // there, so a code at or above 4000 is never found and a single code is returned.
        int start = (x < 0) ? code : (int) y;
        for (int nearby = start, k = 0; k < keyCodes.length; ++nearby, ++k)
            keyCodes[k] = nearby;

        for (int k = 0; k < keyCodes.length; k++)
            if (keyCodes[k] == code) {
                nearbyCodeIdx = k;

                break;
            }

        if (nearbyCodeIdx < 0)
            return new int[]{referenceKey.getCode()};

        // Moves the pressed code to the front. With x below zero it is already at index 0, so the
        // swap changes nothing. With start taken from y, a y of 0x1200 and a code of 0x1203 give
        // 0x1203, 0x1201, 0x1202, 0x1200, 0x1204..0x1207.
        int swap = keyCodes[0];
        keyCodes[0] = referenceKey.getCode();
        keyCodes[nearbyCodeIdx] = swap;
        return keyCodes;
    }

    /**
     * Handles a picker press and returns true in every case. Cancel (-46) only reloads. Any other
     * key's keyCode is the chosen layout number, which is saved under "geez_layout" and applied
     * with setVariant and reload, either at once or from the dialog's confirm button.
     */
    @Override
    protected boolean handleKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {

        if (key.getCode() == -46) {
            reload();
            return true;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final int value = key.keyCode;
        // True whenever an action listener is set.
        final boolean hasListener = (getActionListener() != null || getActionListener() instanceof EthiopicIME);
        // Counts how often the dialog was shown; at 3 or more it is no longer shown.
        final int warning = sharedPreferences.getInt("geez_layout_dont_show_warning", 0);
        boolean dontShowWarning = (warning >= 3);

        // Layout 0 and a missing listener skip the dialog and save at once. On the dialog path
        // this method returns before anything is saved, and only the confirm button saves.
        if (!dontShowWarning && value != 0x0000 && hasListener) {

            AlertDialog.Builder builder = new AlertDialog.Builder(FynGeezApp.getInstance());
            // The title carries the showing number, for example (2) when the counter is 1.
            builder.setTitle("\u12eb\u122d\u130b\u130d\u1321 ... (" + (warning + 1) + ")")
                    .setMessage("\ud83d\udd14 \u12e8\u12a0\u121b\u122d\u129b \u134a\u12f5\u120e\u127d \u12a0\u1240\u121b\u1218\u1325(Layout) \u12a5\u1295\u12f2\u1240\u12e8\u122d \u12ed\u1348\u120d\u130b\u1209?\n\n\ud83d\udd34 \u12a8\u1240\u12e8\u1229 \u1260\u1283\u120b \u12ab\u120d\u1270\u1218\u1278\u12ce\u1275 \u12a5\u1295\u12f0\u1308\u1293 \u12a5\u12da\u1205 \u1266\u1273 \u1270\u1218\u120d\u1235\u12cd \u12e8\u1218\u1300\u1218\u122a\u12eb\u12cd\u1295 (SIMPLE- \u1200\u1208\u1210\u1218) \u12e8\u121a\u1208\u12cd\u1295 \u12ed\u121d\u1228\u1321\u1362")
                    .setPositiveButton("ቀይር", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stored as a string so buildLayoutChoices() can read it back with getString and
                            // parseInt.
                            editor.putString("geez_layout", value + "");
                            editor.apply();
                            setVariant(value);
                            reload();
                        }
                    })
                    .setNegativeButton("ተመለስ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Goes back without saving the layout.
                            reload();
                        }
                    });
            builder.setNeutralButton("\u12a5\u1295\u12f0\u130d\u1293 \u12a0\u1275\u1320\u12ed\u1240\u129d", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only sets the counter to 3 so later presses skip the dialog; this button
                    // neither saves the layout nor reloads.
                    editor.putInt("geez_layout_dont_show_warning", 3).apply();
                }
            });

            // The counter rises only when showDialogForIme reports that the dialog was shown.
            if (GeezUiUtils.showDialogForIme(builder.create(), (EthiopicIME) getActionListener())) {

                editor.putInt("geez_layout_dont_show_warning", warning + 1).apply();
            }
            return true;

        } else {

            // Same saving steps as the dialog's confirm button.
            editor.putString("geez_layout", value + "");
            editor.apply();
            setVariant(value);
            reload();
            return true;
        }

    }

}
