/*
 * Holds one keyboard's rows of KeyboardKey objects, builds rows from character sequences or
 * strings, and flattens them into the key array that detectors search. Rows come from XML
 * inflation, which buildLayout repeats whenever the row list is empty, or are supplied through
 * setRows or setRowsWithInterceptor, the latter putting the layout into a pending state that onKey
 * checks. The shift, space, comma, period and action keys are registered by setters and restyled
 * by updateForEditor and setShiftState. Presses reach the OnGeezKeyListener through onKey or
 * dispatchKey, either as text or as a key code with neighbour codes, and reload or setCharOffset
 * rebuild the rows and tell the EmojiCallback to clear.
 */
package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.candidate.EmojiCallback;
import com.raltetra.fyngeez.layout.KeyFilter;
import com.raltetra.fyngeez.layout.KeyboardLayoutInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KeyboardLayout {
    /**
     * Static, so one value is shared by every layout; buildRow adds it to characters from U+1200
     * up to U+1368.
     */
    private static int charOffset = 0;
    /**
     * Used as the period key's popup for email and URI fields; a new popup row is built from it on
     * each updateForEditor call.
     */
    private final String[] domainSuffixes = {
            ".com", ".net", ".org", ".edu", ".gov", ".et", ".co", ".info", ".biz", ".tv",
    };
    public boolean rtl;
    public String additionalSymbols;
    /**
     * Last key passed to onKey, except keys with code -46, which return before this is set.
     */
    public KeyboardKey currentKey;
    private boolean compact = false;
    private boolean mini = false;
    private boolean unlocked = false;
    private String keyboardName = "KEYBOARD";
    /**
     * The default 401 is not among the codes isTextMode excludes, so a new layout counts as text
     * mode.
     */
    private int keyboardMode = 401;
    private Locale locale = Locale.ENGLISH;
    private ArrayList<KeyboardRow> rows = new ArrayList<>(6 );
    private KeyboardKey[] keys;
    private KeyboardViewBase.OnGeezKeyListener actionListener;
    private KeyboardKey actionKey;
    private KeyboardKey shiftKey;
    private KeyboardKey commaKey;
    private KeyboardKey periodKey;
    private KeyboardKey spaceKey;
    /**
     * Non-null after setRowsWithInterceptor; together with pending it makes hasPendingLayout true,
     * and clearSavedState or reload drop both.
     */
    private List<KeyboardRow> savedRows;
    private KeyFilter interceptor;
    private EmojiCallback listener;
    private boolean sticky;
    private int variant = 0;
    /**
     * Two-slot buffer reused by getNearbyKeys and therefore by computeNearbyKeys.
     */
    private int[] nearbyKeys;
    /**
     * Squared-distance limit for the neighbour in computeNearbyKeys, set by setSlideAllowance and
     * 0 until then.
     */
    private int touchRadius;
    private boolean pending = false;
    // The XML a layout was inflated from, so buildLayout can read its rows again.
    private Context xmlContext;
    private int xmlLayoutId;

    public boolean visible;

    public int[] keyCodes;

    public enum LayoutFamily {
        FAMILY_INCREMENTAL,
        FAMILY_USER_DEFINED,
        FAMILY_TYPE_NONE
    }

    /**
     * Shared by the constructors, reload and setCharOffset: re-reads XML rows only when the row
     * list is empty, then strips a leading mini row unless the layout is mini.
     */
    private void reset() {
        pending = false;
        buildLayout();
        removeMiniRow();
    }
    public KeyboardLayout() {
        reset();
    }

    public boolean hasPendingLayout() {
        // In this class showLayoutChoices returns false, so without a subclass override only
        // savedRows can make this true.
        return savedRows != null || pending;
    }
    
    public static KeyboardRow buildRow(CharSequence sequence, CharSequence mnemonics, boolean repeatable, KeyboardRow.RowType type) {
        KeyboardRow row = new KeyboardRow(type);
        KeyboardKey[] keys = new KeyboardKey[sequence.length()];
        for (int k = 0; k < sequence.length(); k++) {
            KeyboardKey key = new KeyboardKey();
            char ch = sequence.charAt(k);
            // Covers U+1200 to U+1368; U+1369 and anything outside keep their value. Example: with
            // charOffset 1, U+1200 becomes U+1201, while 'a' stays 'a'.
            if (ch >= '\u1200' && ch < '\u136a' && ch != '\u1369') {
                key.label = "" + (char) (ch + charOffset);
            } else {
                key.label = "" + ch;
            }
            // The repeatable argument sets repeatable, and key.sendsLabel keeps its default.
            key.repeatable = repeatable;
            // Mnemonics line up with the sequence by index: a space gives an empty outputText, and
            // positions past the end of mnemonics leave outputText untouched.
            if (mnemonics != null && k < mnemonics.length()) {
                if (mnemonics.charAt(k) != ' ') {
                    key.outputText = "" + mnemonics.charAt(k);
                } else {
                    key.outputText = "";
                }
            }
            keys[k] = key;
        }
        row.setKeys(keys);
        return row;
    }
   
    public static KeyboardRow createRow(CharSequence s1, CharSequence s2) {
        // Goes through buildRow, so Ethiopic characters are shifted by the static charOffset.
        return buildRow(s1, s2, false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
    }

    public static KeyboardRow createRowWithOffset(CharSequence s1, CharSequence s2, int offset) {
        // Shifts by the given offset instead of the static charOffset.
        return createRowFromChars(s1, s2, false, KeyboardRow.RowType.ROW_TYPE_NORMAL, offset);
    }

    public static KeyboardRow createRowFromStrings(String[] strings, CharSequence mnemonics) {
        KeyboardRow row = new KeyboardRow(KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardKey[] keys = new KeyboardKey[strings.length];
        for (int i = 0; i < strings.length; i++) {
            KeyboardKey key = new KeyboardKey();
            key.label = "" + strings[i];
            // Every key from this builder is a sendsLabel key, so onKey sends its whole label as text.
            key.sendsLabel = true;
            key.repeatable = false;
            if (mnemonics != null && i < mnemonics.length()) {
                if (mnemonics.charAt(i) != ' ') {
                    key.outputText = "" + mnemonics.charAt(i);
                } else {
                    key.outputText = "";
                }
            }
            keys[i] = key;
        }
        row.setKeys(keys);
        return row;
    }

    private void rebuildKeys() {
        // Counts keys over all rows, skipping rows whose keys array is null. Example: rows of 10,
        // 9 and 7 keys give 26 entries, and the first key of the second row lands at index 10.
        int count = 0;
        for (KeyboardRow r : rows) {
            if (r.keys != null) {
                count += r.keys.length;
            }
        }
        // The old array is reused when the count is unchanged, so a caller holding it sees the new
        // keys in place; a different count allocates a new array.
        if (keys == null || keys.length != count) {
            keys = new KeyboardKey[count];
        }
        int i = 0;
        for (KeyboardRow r : rows) {
            if (r.keys != null) {
                for (KeyboardKey k : r.keys) {
                    keys[i++] = k;
                }
            }
        }
    }

    public void releaseKeys() {
        // Needs the rows still in place; reload calls it before clearing them.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).keys != null) {
                for (KeyboardKey k : rows.get(i).keys) {
                    k.release();
                }
            }
        }
    }

    /**
     * Clears the pressed and locked marks a key may keep from the last time the layout was shown.
     */
    public void prepareKeys() {
        // getKeys rebuilds the flat array first, so keys of rows added since the last build are
        // reset too.
        for (KeyboardKey k : getKeys()) {
            k.pressed = false;
            k.locked = false;
            k.resetPaths();
        }
    }

    /**
     * Rebuilds the key array from the current rows.
     */
    public void prepareRows() {
        rebuildKeys();
    }

    public void clearKeyCache() {
        // Forces the next rebuildKeys to allocate a fresh array instead of overwriting one a
        // caller may still hold.
        keys = null;
    }

    public void setActionKey(KeyboardKey key) {
        actionKey = key;
    }

    public void setShiftKey(KeyboardKey key) {
        shiftKey = key;
        // key must be non-null, since it is dereferenced here.
        key.modifier = true;
    }

    public KeyboardKey[] getKeys() {
        // Rebuilt on every call, so the result always follows the current rows.
        rebuildKeys();
        return keys;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getKeyboardMode() {
        return keyboardMode;
    }

    public int getVariant() {
        return variant;
    }

    public String getKeyboardName() {
        return keyboardName;
    }

    protected int getRowCount() {
        return rows.size();
    }

    public KeyboardViewBase.OnGeezKeyListener getActionListener() {
        return actionListener;
    }

    public EmojiCallback getListener() {
        return listener;
    }

    public KeyboardKey getShiftKey() {
        return shiftKey;
    }

    public int getCharOffset() {
        return charOffset;
    }

    public KeyboardKey getSpaceKey() {
        return spaceKey;
    }

    public boolean isTextMode() {
        // Modes 400, 402 and 403 are the only non-text modes; every other value, including the
        // default 401, counts as text.
        return keyboardMode != 403 && keyboardMode != 402 && keyboardMode != 400;
    }

    public boolean isComposing() {
        return false;
    }

    public boolean isMini() {
        return mini;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isCompact() {
        return compact;
    }

    private int applyCase(int keyCode, boolean uppercase) {
        return keyCode;
    }

    public int[] computeNearbyKeys(KeyboardKey key, float x, float y) {
        // Both slots start at -1: a null key returns them that way, a key with no owner row
        // returns after slot 0 is set, and slot 1 is filled only from the key's own row.
        int[] nearby = getNearbyKeys();
        if (key == null) {
            return nearby;
        }
        nearby[0] = key.getCode();
        if(key.owner == null) {
            return nearby;
        }
        // Look at the closer neighbour of the key in its own row.
        boolean uppercase = Character.isUpperCase(key.getCode());
        // indexInRow is the key's index in its owner row. An edge key looks at its one inner
        // neighbour, and a middle key needs at least three keys in the row. A neighbour fills slot
        // 1 only if its squared distance is within touchRadius.
        if (key.indexInRow == 0 && key.owner.keys.length > 1) {
            KeyboardKey candKey;
            candKey = key.owner.keys[key.indexInRow + 1];
            if(candKey.squaredDistance((int)x, (int)y) <= touchRadius) {
                nearby[1] = applyCase(candKey.getCode(), uppercase) ;
            }
        } else if(key.indexInRow == (key.owner.keys.length - 1) && key.indexInRow - 1 >= 0 ) {
            KeyboardKey candKey;
            candKey = key.owner.keys[key.indexInRow -1];
            if(candKey.squaredDistance((int)x,(int)y) <= touchRadius) {
                nearby[1] = applyCase(candKey.getCode(), uppercase) ;
            }
        } else if (key.owner.keys.length > 2) {
            final KeyboardKey right;
            final KeyboardKey left;
            KeyboardKey candKey;

            right = key.owner.keys[key.indexInRow + 1];
            left = key.owner.keys[key.indexInRow - 1];
            // Strict comparison, so when both neighbours are equally far the left one is chosen.
            candKey = right.squaredDistance((int)x, (int)y) < left.squaredDistance((int)x, (int)y) ?
                    key.owner.keys[key.indexInRow + 1] : key.owner.keys[key.indexInRow - 1];
            if(candKey.squaredDistance((int)x, (int)y) <= touchRadius) {
                nearby[1] = applyCase(candKey.getCode(), uppercase) ;
            }
        }
        return nearby;
    }

    protected boolean showLayoutChoices() {
        return false;
    }

    public int[] getNearbyKeys() {
        // Allocated once and reused; every call resets both slots to -1, overwriting what a
        // previous caller got.
        if(nearbyKeys == null)
            nearbyKeys = new int[2];
        Arrays.fill(nearbyKeys, -1);
        return nearbyKeys;
    }

    public static KeyboardLayout createKeyboard(ArrayList<KeyboardRow> rows, Locale locale) {
        // Built as mini, so the removeMiniRow call inside setRows keeps a leading mini row.
        KeyboardLayout layout = new KeyboardLayout(locale.getLanguage(), true);
        // The caller's list itself becomes the row list, so later clears in reload or
        // setCharOffset also empty that list.
        layout.setRows(rows, true);
        layout.setLocale(locale);
        return layout;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.clear();
        }
    }

    public void setSuggestions(List<Integer> suggestions) {
    }

    public void buildLayout() {
        pending = false;
        // Only layouts built from XML have a non-zero id; for the others this does nothing and an
        // empty row list stays empty.
        if (xmlLayoutId != 0 && rows.isEmpty()) {
            KeyboardLayoutInflater.inflateKeyboard(xmlContext, xmlLayoutId, this);
        }
    }

    public void clearSavedState() {
        // Leaves hasPendingLayout false; the rows copied in by setRowsWithInterceptor stay in
        // place.
        pending = false;
        interceptor = null;
        savedRows = null;
    }

    protected void clearRows() {
        rows.clear();
    }

    protected boolean isSticky() {
        return sticky;
    }

    protected boolean handleKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {
        return false;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setShiftState(boolean restricted, boolean locked) {
        if (shiftKey != null) {
            // Either flag selects the shift-on icon; only both false gives the plain icon.
            if (restricted || locked) {
                shiftKey.iconResId = R.drawable.sym_keyboard_shift_on;
            } else {
                shiftKey.iconResId = R.drawable.sym_keyboard_shift;
            }
        }
    }

    public KeyboardRow getRow(int index) {
        return rows.size() > index ? rows.get(index) : null;
    }

    public ArrayList<KeyboardRow> getRows() {
        return rows;
    }

    public void setActionListener(KeyboardViewBase.OnGeezKeyListener listener) {
        this.actionListener = listener;
    }

    public void setListener(EmojiCallback listener) {
        this.listener = listener;
    }

    public void updateSpaceKey() {
        if(spaceKey == null)
            return;
        if (getLocale() != null) {
            // The locale's name written in its own language, as getDisplayName(locale) returns it.
            spaceKey.hintText = getDisplayLanguage(getLocale());
        }
        // With hasPopup set and outputText non-empty, onKey sends outputText as text when the
        // space key is locked and not a sendsLabel key, and the key code otherwise.
        spaceKey.hasPopup = true;
        spaceKey.outputText = "Lumo " + "\u130d\u12d5\u12dd";
        spaceKey.keyCode = ' ';
        spaceKey.iconResId = -1;
        spaceKey.label = "";
        spaceKey.setActive(false);
    }

    /**
     * Adapts the action, period and comma keys to the editor's IME action and input type.
     */
    public void updateForEditor(Resources res, EditorInfo editor)  {
        int action;
        if(actionKey != null) {
            // IME_FLAG_NO_ENTER_ACTION is kept in the mask, so an editor that sets it matches no
            // action case: IME_ACTION_SEARCH plus that flag falls to the default return icon.
            final int mode = editor.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            switch (mode) {
                case EditorInfo.IME_ACTION_SEARCH:
                    actionKey.iconResId = R.drawable.sym_keyboard_search;
                    break;
                case EditorInfo.IME_ACTION_GO:
                    actionKey.iconResId = R.drawable.action_go;
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    actionKey.iconResId = R.drawable.ic_action_send;
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    actionKey.iconResId = R.drawable.ic_action_next;
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    actionKey.iconResId = R.drawable.ic_done;
                    break;
                default:
                    actionKey.iconResId = R.drawable.sym_keyboard_return;
                    break;
            }
            // The action key is dispatched by code, never as its label text.
            actionKey.sendsLabel = false;
        }
        if(periodKey != null) {
            // Only the variation bits are compared, so the input class such as text or number does
            // not affect the choice.
            action = editor.inputType & InputType.TYPE_MASK_VARIATION;
            periodKey.iconResId = -1;
            switch (action) {
                // Both email variations send the period as label text; the URI case keeps
                // sendsLabel false, so its period goes through the code path.
                case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    periodKey.label = ".";
                    periodKey.sendsLabel = true;
                    periodKey.setScale(1.0f);
                    periodKey.popupKeys = createRowFromStrings(domainSuffixes, null).keys;
                    break;
                case InputType.TYPE_TEXT_VARIATION_URI:
                    periodKey.label = ".";
                    periodKey.sendsLabel = false;
                    periodKey.setScale(1.0f);
                    periodKey.popupKeys = createRowFromStrings(domainSuffixes, null).keys;
                    break;
                case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                    periodKey.label = ".";
                    periodKey.sendsLabel = true;
                    periodKey.setScale(1.0f);
                    periodKey.popupKeys = createRowFromStrings(domainSuffixes, null).keys;
                    break;
                default:
                    periodKey.label = ".";
                    periodKey.sendsLabel = false;
                    periodKey.setScale(1.0f);
                    // Twelve one-character popup keys built through createRow; all are ASCII, so
                    // charOffset leaves them unchanged.
                    periodKey.popupKeys = createRow("?*;:'\"@&#!()", null).keys;
                    // Index 1 is the '*' key, which becomes an emoticon key with code -42 and an
                    // icon while keeping its '*' label.
                    final KeyboardKey smileys = periodKey.popupKeys[1];
                    smileys.keyCode = -42;
                    smileys.iconResId = R.drawable.ic_smile_emoticon;
                    break;
            }
        }

        if(commaKey != null) {
            action = editor.inputType & InputType.TYPE_MASK_VARIATION;
            switch (action) {
                case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    commaKey.label = "@";
                    break;
                case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                    commaKey.label = "@";
                    break;
                case InputType.TYPE_TEXT_VARIATION_URI:
                    commaKey.label = "/";
                    break;
                // Visible-password fields share the default comma.
                case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                default:
                    commaKey.label = ",";
                    break;
            }
        }
        // Runs after the special keys are restyled, so the space key is refreshed on every editor
        // change as well.
        updateSpaceKey();
        // Notified last, so the listener sees the final labels and icons of the comma and period
        // rows and of the action key.
        if(listener != null) {
            if(commaKey != null)
                listener.onRowUpdate(commaKey.owner);
            if(periodKey != null)
                listener.onRowUpdate(periodKey.owner);
            if(actionKey != null)
                listener.setCandidate(actionKey);
        }
    }

    public static String getDisplayLanguage(Locale locale) {
        // getDisplayName with the locale itself gives the name in that language; one spelling is
        // then substituted.
        String lang = locale.getDisplayName(locale);
        if("Oromoo".equals(lang)) {
            lang = "Oromiffa";
        }
        return lang;
    }

    public KeyboardKey configureKey(KeyboardKey key, String output, int icon, String label, int code) {
        // Every configured key becomes repeatable, whatever the other arguments.
        key.repeatable = true;
        // -100000 means keep the current keyCode; a non-positive icon, a null label or a null
        // output likewise leave those fields as they are.
        if(code != -100000)
            key.keyCode = code;
        if(icon > 0) {
            key.iconResId = icon;
        }
        if(label != null)
            key.label = label;
        if(output != null) {
            // Setting output also sets hasPopup, which makes onKey send the whole outputText as
            // text when the key is locked.
            key.outputText = output;
            key.hasPopup = true;
        }
        return key;
    }

    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] nearby) {
        // key must be non-null, since its keyCode is read here; code -46 only clears the pending
        // state and sends nothing.
        if(key.keyCode == -46) {
            clearSavedState();
            return;
        }
        currentKey = key;
        if(hasPendingLayout()) {
            if(interceptor != null) {
                interceptor.isKeyAllowed(key);
                // the key filter does not return here
                throw null;
            } else {
                // A subclass's handleKey returning true consumes the key; this class returns
                // false, so dispatch continues below.
                if (handleKey(key, replacePrevious, x, y, nearby)) {
                    return;
                }
            }
        }
        if(actionListener != null) {
            if(key != null) {

                // Dispatch order: sendsLabel keys send their label; locked keys with non-empty
                // outputText send it as text if hasPopup, or its first character as a code; all
                // others send getCode() with the caller's nearby codes.
                if (key.sendsLabel) {
                    actionListener.onText(key.label);
                } else {
                    if(key.locked && (key.outputText != null && key.outputText.length() > 0)) {
                        if(key.hasPopup) {
                            actionListener.onText(key.outputText);
                        } else {
                            actionListener.onKey(key.outputText.charAt(0), nearby, (int) x, (int) y, replacePrevious);
                        }
                    } else {

                        actionListener.onKey(key.getCode(), nearby, (int) x, (int) y, replacePrevious);
                    }
                }
            }
        }
    }


    public void dispatchKey(KeyboardKey key, int[] nearby, boolean replacePrevious, float x, float y) {
        if(interceptor != null) {
            interceptor.isKeyAllowed(key);
            // the key filter does not return here
            throw null;
        } else {
            if(actionListener != null && key != null ) {
                // Only sendsLabel keys with multi-character labels are sent as text. Single-character
                // sendsLabel keys take the code path with computed neighbours.
                if (key.sendsLabel && key.label != null && key.label.length() > 1) {
                        actionListener.onText(key.label);
                        // A release with code 0 follows the text right away.
                        actionListener.onRelease(0);
                } else {
                    // Unlike onKey, neighbour codes are computed here from the key's own row.
                    actionListener.onKey(key.getCode(), computeNearbyKeys(key, x, y), (int)x, (int)y, replacePrevious);
                }
            }
        }
    }

    public void setKeyboardName(String name) {
        keyboardName = name;
    }

    public void addRow(KeyboardRow row) {
        rows.add(row);
    }

    public void setMini(boolean mini) {
        // Nothing is rebuilt when the value does not change.
        if(mini == this.mini) return;
        this.mini = mini;
        reload();
    }

    public void removeMiniRow() {
        if (!mini) {
            ArrayList<KeyboardRow> rows = this.rows;
            // Only the first row is checked, so at most one mini row is removed per call.
            if (rows != null && rows.size() > 0 && this.rows.get(0).rowType == KeyboardRow.RowType.ROW_TYPE_MINI) {
                this.rows.remove(0);
            }
        }
    }

    public void reload() {
        // Order matters: the cached array is dropped and keys are released while rows still exist,
        // then rows are cleared so reset can re-read XML rows and strip the mini row as the
        // current flag requires, and the pending state is cleared before the listener is told.
        clearKeyCache();
        releaseKeys();
        rows.clear();
        reset();
        savedRows = null;
        interceptor = null;
        pending = false;
        notifyListener();
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setCharOffset(int offset) {
        // Static: the new offset applies to rows later built by buildRow in any layout, though
        // only this layout's rows are cleared and rebuilt here.
        charOffset = offset;
        rows.clear();
        reset();
        notifyListener();
    }

    public static KeyboardRow createRowFromList(List<String> strings, CharSequence mnemonics, boolean repeatable, KeyboardRow.RowType type) {
        KeyboardRow row = new KeyboardRow(type);
        KeyboardKey[] keys = new KeyboardKey[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            KeyboardKey key = new KeyboardKey();
            // Labels are taken as given, with no charOffset shift.
            key.label = strings.get(i);
            // sendsLabel is always true here, and the repeatable argument controls repeatable only.
            key.sendsLabel = true;
            key.repeatable = repeatable;
            if (mnemonics != null && i < mnemonics.length()) {
                if (mnemonics.charAt(i) != ' ') {
                    key.outputText = "" + mnemonics.charAt(i);
                } else {
                    key.outputText = "";
                }
            }
            keys[i] = key;
        }
        row.setKeys(keys);
        return row;
    }

    public KeyboardLayout(String locale, boolean mini) {
        this.mini = mini;
        // Only the language part is used; no XML id is set, so rows stay empty until setRows,
        // addRow or setRowsWithInterceptor.
        this.locale = new Locale(locale);
        reset();
    }

    public KeyboardLayout(Context context, int layoutId, String locale, boolean mini) {
        this.mini = mini;
        this.xmlContext = context;
        this.xmlLayoutId = layoutId;
        // Rows are inflated before reset, so buildLayout inside reset reads the XML again only if
        // this left the row list empty.
        KeyboardLayoutInflater.inflateKeyboard(context, layoutId, this);
        this.locale = new Locale(locale);

        reset();
    }

    public static KeyboardRow createRowFromChars(final CharSequence sequence, final CharSequence mnemonics, boolean repeatable, KeyboardRow.RowType type) {
        KeyboardRow row = new KeyboardRow(type);
        KeyboardKey[] keys = new KeyboardKey[sequence.length()];
        for (int k = 0; k < sequence.length(); k++) {
            KeyboardKey key = new KeyboardKey();
            // No charOffset shift here, unlike buildRow.
            key.label = "" + sequence.charAt(k);
            key.repeatable = repeatable;
            if (mnemonics != null && k < mnemonics.length()) {
                if (mnemonics.charAt(k) != ' ') {
                    key.outputText = "" + mnemonics.charAt(k);
                } else {
                    key.outputText = "";
                }
            }
            keys[k] = key;
        }
        row.setKeys(keys);
        return row;
    }

    public static KeyboardRow createRowFromChars(final CharSequence sequence, final CharSequence mnemonics, boolean repeatable, KeyboardRow.RowType type, int offset) {
        KeyboardRow row = new KeyboardRow(type);
        KeyboardKey[] keys = new KeyboardKey[sequence.length()];
        for (int k = 0; k < sequence.length(); k++) {
            KeyboardKey key = new KeyboardKey();
            char ch = sequence.charAt(k);
            // This range includes U+1369, which buildRow leaves unshifted. Example: offset 2 turns
            // U+1210 into U+1212.
            if (ch >= '\u1200' && ch < '\u136a') {
                key.label = "" + (char)(ch + offset);
            }  else {
                key.label = "" + ch;
            }
            key.repeatable = repeatable;
            if (mnemonics != null && k < mnemonics.length()) {
                if (mnemonics.charAt(k) != ' ') {
                    key.outputText = "" + mnemonics.charAt(k);
                } else {
                    key.outputText = "";
                }
            }
            keys[k] = key;
        }
        row.setKeys(keys);
        return row;
    }

    public void setRows(ArrayList<KeyboardRow> rows, boolean mini) {
        // Replaces the row list by reference; the mini row is stripped only when the argument is
        // true and the layout itself is not mini.
        this.rows = rows;
        if(mini) {
            removeMiniRow();
        }
    }

    public void setRowsWithInterceptor(List<KeyboardRow> newRows, KeyFilter filter) {
        if(newRows != null) {
            // Copies into the existing list rather than replacing it, and keeps newRows as
            // savedRows so hasPendingLayout turns true and later onKey calls take the pending
            // branch.
            rows.clear();
            rows.addAll(newRows);
            savedRows = newRows;
            interceptor = filter;
        } else {
            // With null rows the current rows stay and only the pending flag is set from
            // showLayoutChoices.
            pending = showLayoutChoices();
        }
    }

    public void setLocale(Locale loc) {
        locale = loc;
        if(spaceKey != null) {
            // Re-running setSpaceKey refreshes the space key's hint text for the new locale.
            setSpaceKey(spaceKey);
        }
    }

    public void setKeyboardMode(int mode) {
        keyboardMode = mode;
    }

    public void setSpaceKey(KeyboardKey key) {
        // A null key is ignored, keeping any earlier space key.
        if(key == null) return;
        spaceKey = key;
        updateSpaceKey();
    }

    public void setCommaKey(KeyboardKey key) {
        commaKey = key;
    }

    public void setPeriodKey(KeyboardKey key) {
        periodKey = key;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setSlideAllowance(float touchRadius) {
        // The cast happens before the division, so the result is (int)(r*r) / 2: r = 20 gives 200,
        // and r = 15.5 gives 240 / 2 = 120.
        this.touchRadius = (int) (touchRadius * touchRadius)/2;
    }

}
