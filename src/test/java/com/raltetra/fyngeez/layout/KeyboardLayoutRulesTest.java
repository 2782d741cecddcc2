/*
 * Checks the layout rules beneath the keyboards. In the first two tests no view is involved: keys
 * are found by code and pressed through dispatchKey, and a recorder listener logs what each press
 * sends. The family test watches row 0 fill with a consonant's orders and checks which presses
 * replace the previous character. The manager test loops over a table of language, mode and layout
 * type, loading each language into a fresh LanguageSelector before setting the mode, and compares
 * the chosen layout name and keyboard class. The last test rebuilds an XML layout and counts its
 * rows.
 */
package com.raltetra.fyngeez.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.LanguageSelector;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.utils.IndexedBuffers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules under the keyboard jobs: the Ge'ez family row, which layout a mode, language and
 * variant get, and XML layouts keeping their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutRulesTest {

    /** Records each key the layout sends as "char:replacePrevious". */
    private static KeyboardViewBase.OnGeezKeyListener recorder(final List<String> sent) {
        // Only onKey records; the other callbacks do nothing, so only key codes and the replace
        // flag reach the list, e.g. code 'ቀ' with replace false becomes "ቀ:false".
        return new KeyboardViewBase.OnGeezKeyListener() {
            public void onKey(int code, int[] codes, int x, int y, boolean replace) {
                sent.add((char) code + ":" + replace);
            }
            public void onInputReset() { }
            public void onRelease(int code) { }
            public void onTextInputCancel(IndexedBuffers buffers) { }
            public void onTextInputEnd(IndexedBuffers buffers, long time) { }
            public void onTextCommit(CharSequence word) { }
            public void onComposingText(String word, String previous) { }
            public void swipeRight() { }
            public void onPress(int code) { }
            public void onText(CharSequence text) { }
            public void swipeLeft() { }
        };
    }

    /**
     * Searches all keys linearly by code; a missing key fails at once, naming the code, instead of
     * causing a null later.
     */
    private static KeyboardKey key(KeyboardLayout layout, int code) {
        for (KeyboardKey k : layout.getKeys())
            if (k.getCode() == code)
                return k;
        throw new AssertionError("no key " + code);
    }

    /**
     * Presses with no codes array, passing the key's top-left corner as the touch point.
     */
    private static void press(KeyboardLayout layout, KeyboardKey k) {
        layout.dispatchKey(k, null, false, k.left, k.top);
    }

    @Test
    public void familyRowFillsWithOrdersAndReplacesOnlyRightAfterTheConsonant() {
        List<String> sent = new ArrayList<>();
        GeezLayoutKeyboard am = new GeezLayoutKeyboard("am", false);
        // Offset 0 keeps the base labels, so keys can be found by the letters written in the test.
        am.setCharOffset(0);
        am.setActionListener(recorder(sent));
        // Pressing a consonant fills row 0, the family row, with that consonant's forms.
        press(am, key(am, 'ቀ'));
        KeyboardRow family = am.getRow(0);
        assertEquals(KeyboardRow.RowType.ROW_TYPE_FAMILY, family.rowType);
        StringBuilder orders = new StringBuilder();
        for (int i = 0; i < 8; i++)
            orders.append(family.keys[i].label);
        assertEquals("ቀቁቂቃቄቅቆቋ", orders.toString());
        assertEquals("ቐ", family.keys[0].outputText);
        press(am, family.keys[1]);
        press(am, family.keys[2]);
        press(am, key(am, 'ለ'));
        // Only the family key pressed right after the consonant replaces it (true). A second
        // family key and a plain consonant both insert (false), giving the trace ቀ:false, ቁ:true,
        // ቂ:false, ለ:false.
        assertEquals("[ቀ:false, ቁ:true, ቂ:false, ለ:false]", sent.toString());
        press(am, key(am, 'ከ'));
        assertEquals("ኰ", family.keys[0].outputText); // the labialized family

        GeezLayoutKeyboard ti = new GeezLayoutKeyboard("ti", false);
        // The ti layout is checked without a listener; its key carries the popup text directly.
        assertEquals("ቈቊቋቌቍ", key(ti, 'ቀ').outputText); // its long-press popup
        press(ti, key(ti, 'ቀ'));
        assertEquals("ቈ", ti.getRow(0).keys[0].outputText);
        ti.setCharOffset(5); // ሳድስ: the consonants move to their 6th order, the full stop stays
        assertEquals("ስ።", ti.getRow(1).keys[5].label + ti.getRow(4).keys[2].label);
        ti.setCharOffset(0);
    }

    @Test
    public void alphabeticalChoiceWorksForAnyListenerAndGivesEachLetterItsAccents() {
        LayoutKeyboard en = new LayoutKeyboard("en", false);
        en.setActionListener(recorder(new ArrayList<>()));
        en.setRowsWithInterceptor(null, null); // the layout button opens the chooser
        // Key code 1 is the layout button. After the choice, the g and h popups are each a digit
        // followed by that letter's accented forms, read together as 7ģğĝġ then 8ĥ.
        press(en, key(en, 1));
        assertEquals("7ģğĝġ8ĥ", key(en, 'g').outputText + key(en, 'h').outputText);
    }

    @Test
    public void modeLanguageAndVariantChooseTheLayout() {
        // The manager is built on a service bound to a plain text field and reused for every case
        // below.
        TestSupport.Bound b = TestSupport.bind(InputType.TYPE_CLASS_TEXT);
        KeyboardManager km = new KeyboardManager(b.ime);
        // Each row gives the selected language, the keyboard mode, the layout type, the expected
        // keyboard class and the expected layout name.
        String[][] cases = {
                {"am", "110", "0", "GeezLayoutKeyboard", "geez"},
                {"ti", "110", "0", "GeezLayoutKeyboard", "geez"},
                {"am", "110", "1", "GeezKeyboard", "Geez_Qwerty"},
                {"am", "110", "3", "GeezKeyboard", "Geez_Qwerty_ENG"},
                {"en", "110", "0", "LayoutKeyboard", "qwerty"},
                {"om", "110", "0", "ApostropheKeyboard", "qwerty"},
                {"nb", "110", "0", "LayoutPickerKeyboard", "qwerty"},
                {"ar", "110", "0", "KeyboardLayout", "qwerty"},
                {"iw", "110", "0", "KeyboardLayout", "qwerty"},
                {"en", "111", "0", "SymbolsKeyboard", "symboles"},
                {"en", "113", "0", "PhoneKeypad", "phone"},
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (String[] c : cases) {
            // The language is saved and then loaded into a new selector each round, so no
            // selection carries over from the case before.
            prefs.edit().putString("selected_languages", c[0]).commit();
            LanguageSelector languages = new LanguageSelector(b.ime);
            languages.loadPreferences(prefs);
            km.setLanguageSelector(languages);
            // The layout type is set before setKeyboardMode, the call after which the keyboard and
            // its name are read.
            km.setLayoutType(Integer.parseInt(c[2]));
            km.setKeyboardMode(Integer.parseInt(c[1]), new EditorInfo(), false);
            assertEquals(c[4], km.getLayoutName());
            // The failure message names the case, e.g. "am Geez_Qwerty".
            assertEquals(c[0] + " " + c[4], c[3], km.getKeyboard().getClass().getSimpleName());
            // Every chosen layout must have at least four rows.
            assertTrue(km.getKeyboard().getRows().size() >= 4);
        }

        prefs.edit().putString("selected_languages", "am").commit();
        LanguageSelector languages = new LanguageSelector(b.ime);
        languages.loadPreferences(prefs);
        km.setLanguageSelector(languages);
        km.setLayoutType(1);
        km.setKeyboardMode(110, new EditorInfo(), false);
        // On the Geez_Qwerty layout, offset 5 relabels the first key of row 0 with its sixth-order
        // form. The offset is then put back to 0.
        km.setLayoutOffset(5);
        assertEquals("ቅ", km.getKeyboard().getRow(0).keys[0].label);
        km.setLayoutOffset(0);
    }

    @Test
    public void xmlLayoutKeepsItsRowsWhenRebuilt() {
        // Built with the last argument true, the layout starts with a mini row as row 0.
        KeyboardLayout arabic = new KeyboardLayout(RuntimeEnvironment.getApplication(), R.xml.kbd_arabic, "ar", true);
        int rows = arabic.getRows().size();
        assertEquals(KeyboardRow.RowType.ROW_TYPE_MINI, arabic.getRow(0).rowType);
        assertEquals("arabic", arabic.getKeyboardName());
        // Turning mini off drops that row, so the count falls by one.
        arabic.setMini(false);
        assertEquals(rows - 1, arabic.getRows().size());
        // A reload followed by an offset change rebuilds the rows. The dropped row must not come
        // back, and row 0 is now the first letter row.
        arabic.reload();
        arabic.setCharOffset(0);
        assertEquals(rows - 1, arabic.getRows().size());
        assertEquals("ض", arabic.getRow(0).keys[0].label);
    }
}
