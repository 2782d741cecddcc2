/*
 * Checks the rules the input method's jobs rest on, mostly through the open, refocus, tap, mode,
 * layout and prefs helpers shared from ImeJobsTest. Most tests commit the preference keys they
 * need first, open an editor of a given input class, and then read back the mode number, layout
 * name, committed text or candidate count. The language test instead drives a LanguageSelector
 * built on an unstarted EthiopicIME and reloads it from the preferences after each change. Timed
 * rules are checked by advancing the looper with TestSupport.idleFor instead of sleeping.
 */
package com.raltetra.fyngeez;

import static com.raltetra.fyngeez.ImeJobsTest.layout;
import static com.raltetra.fyngeez.ImeJobsTest.mode;
import static com.raltetra.fyngeez.ImeJobsTest.open;
import static com.raltetra.fyngeez.ImeJobsTest.prefs;
import static com.raltetra.fyngeez.ImeJobsTest.refocus;
import static com.raltetra.fyngeez.ImeJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.fs.tigrigna.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The rules under the IME's jobs: mode from inputType, languages, separators, shift and caps. */
@RunWith(RobolectricTestRunner.class)
public class ImeRulesTest {

    @Test
    public void keyboardModeFollowsTheEditorsInputClass() {
        // refocus reuses the same binding with a new input class, so each assertion sees the mode
        // chosen for that class: number and datetime share one value, phone gets another plus the
        // "phone" layout, and text a third.
        TestSupport.Bound b = open(InputType.TYPE_CLASS_NUMBER);
        assertEquals(111, mode(b));
        refocus(b, InputType.TYPE_CLASS_DATETIME, null);
        assertEquals(111, mode(b));
        refocus(b, InputType.TYPE_CLASS_PHONE, null);
        assertEquals(113, mode(b));
        assertEquals("phone", layout(b));
        refocus(b, InputType.TYPE_CLASS_TEXT, null);
        assertEquals(110, mode(b));
    }

    @Test
    public void languagesCycleThroughTheSelectionAndLatinIsLeftAfterEmail() {
        LanguageSelector languages = new LanguageSelector(Robolectric.buildService(EthiopicIME.class).get());
        // With nothing stored yet, loading the preferences leaves "en" as the current language.
        languages.loadPreferences(prefs());
        assertEquals("en", languages.currentLanguage());
        // next and previous move through the stored selection in list order: starting at "am",
        // next gives "ti", next gives "en", and previous goes back to "ti".
        prefs().edit().putString("selected_languages", "en,am,ti,").putString("input_language", "am").commit();
        languages.loadPreferences(prefs());
        assertEquals("am", languages.currentLanguage());
        languages.next();
        assertEquals("ti", languages.currentLanguage());
        languages.next();
        assertEquals("en", languages.currentLanguage());
        languages.previous();
        assertEquals(new Locale("ti"), languages.currentLocale());
        // persist stores the current language under input_language, so reading that key straight
        // after gives "ti".
        languages.persist();
        assertEquals("ti", prefs().getString("input_language", null));

        // switchToLatin moves to "en", and restoreLanguage brings back the language that was
        // current before the switch, here "ti".
        languages.switchToLatin();
        assertEquals("en", languages.currentLanguage());
        languages.restoreLanguage();
        assertEquals("ti", languages.currentLanguage());

        // applyPrivateOptions returns true for the geez option string and switches to "am", and
        // returns false for the other option string.
        assertTrue(languages.applyPrivateOptions("com.raltetra.fyngez.imetype.geez"));
        assertEquals("am", languages.currentLanguage());
        assertFalse(languages.applyPrivateOptions("com.raltetra.fyngez.imetype.somali"));
        assertFalse(languages.isRtl());
        // isRtl follows the reloaded selection: false for the earlier list and true once "ar" is
        // the only language.
        prefs().edit().putString("selected_languages", "ar").commit();
        languages.loadPreferences(prefs());
        assertTrue(languages.isRtl());
    }

    @Test
    public void separatorsDependOnTheLanguage() {
        EthiopicIME ime = Robolectric.buildService(EthiopicIME.class).get();
        Locale en = new Locale("en"), ti = new Locale("ti");
        // Separators are judged per locale: in English letters and the apostrophe stay inside a
        // word and a digit splits it; in Tigrinya a Latin letter splits a word, an Ethiopic
        // syllable does not, and the Ethiopic full stop does.
        assertFalse(ime.isWordSeparator('a', en));
        assertFalse(ime.isWordSeparator('\'', en));
        assertTrue(ime.isWordSeparator('1', en));
        assertTrue(ime.isWordSeparator('a', ti));
        assertFalse(ime.isWordSeparator('ለ', ti));
        assertTrue(ime.isWordSeparator('።', ti));
    }

    @Test
    public void doubleSpaceGivesGeezFullStopOnlyWithin800ms() {
        prefs().edit().putString("selected_languages", "ti").putBoolean("doublespace_enabled", true).commit();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // Two spaces in quick succession after a word turn the first space into the Ge'ez full
        // stop, so "ለ" plus two spaces becomes "ለ። ".
        tap(b, 'ለ', ' ', ' ');
        assertEquals("ለ። ", b.text());
        tap(b, 'መ', ' ');
        // Idling 900 ms, past the 800 ms limit, before the second space leaves both spaces as
        // typed.
        TestSupport.idleFor(900);
        tap(b, ' ');
        assertEquals("ለ። መ  ", b.text());
    }

    @Test
    public void autocorrectWithoutASuggestionCommitsTheTypedWord() {
        prefs().edit().putBoolean("recorrection_enabled", true).commit();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // "zq" has no suggestion, so the space commits it unchanged even with recorrection on; the
        // 300 ms idle lets any delayed correction run before the text is read.
        tap(b, 'z', 'q', ' ', 'x');
        TestSupport.idleFor(300);
        assertEquals("zq x", b.text());
    }

    @Test
    public void dictionaryStaysLoadedWhenAnotherFieldGainsFocus() throws Exception {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        CandidateView candidates = b.inputView.findViewById(R.id.candidates);
        tap(b, 't', 'h');
        // The dictionary loads in the background, so this loop polls up to 100 times (a 20 ms
        // sleep and a 100 ms idle each) until at least two suggestions show.
        for (int i = 0; i < 100 && candidates.getSuggestions().size() < 2; i++) {
            Thread.sleep(20);
            TestSupport.idleFor(100);
        }
        // After focus moves to a new text field and 1 s passes, the same two letters must again
        // give more than one suggestion within only 300 ms, so the dictionary must still be
        // loaded.
        refocus(b, InputType.TYPE_CLASS_TEXT, null);
        TestSupport.idleFor(1000);
        tap(b, 't', 'h');
        TestSupport.idleFor(300);
        assertTrue(candidates.getSuggestions().size() > 1);
    }
}
