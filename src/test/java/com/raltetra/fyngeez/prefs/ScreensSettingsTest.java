/*
 * Robolectric tests that open the FynGeezHelp activity's settings tab, click preference rows on
 * its sub-screens, and check what lands in the default SharedPreferences and what the keyboard,
 * the vibrator and the Back key then do. Every test takes the same path through the helpers:
 * openScreen clicks the settings action and then a row, row finds a row's view by its key, and
 * shown reads whichever fragment fills fragment_container after the looper has run. Values written
 * by a click are read straight back from the same preferences object. The last test inflates each
 * preference XML with no screen at all and checks the type behind each key.
 */
package com.raltetra.fyngeez.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.FynGeezHelp;
import com.raltetra.fyngeez.KeyboardSizePreference;
import com.raltetra.fyngeez.PrivacyPolicy;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.ui.FontData;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings tab, its sub-screens and the custom preference widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensSettingsTest {

    /**
     * The application context, used both for the default preferences and for system services such
     * as the vibrator.
     */
    private final Context app = FynGeezApp.getInstance();
    /**
     * The rows write here, so each assertion reads the saved value directly instead of going
     * through the screens.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Lets the main looper run for 100 ms first, so a pending fragment transaction has committed
     * before the container is read; the cast throws if the container holds a fragment of another
     * type.
     */
    public static PrefFragment shown(FynGeezHelp help) {
        TestSupport.idleFor(100);
        return (PrefFragment) help.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The row of the preference with the key, scrolled into view. */
    public static View row(PrefFragment screen, String key) {
        RecyclerView list = screen.getListView();
        // Maps the key to its adapter position; the row's position can change as rows are added,
        // so it is looked up each time rather than fixed.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // A RecyclerView only binds holders for rows it has laid out, so the list is scrolled and
        // then idled before the holder lookup, which would otherwise give null.
        list.scrollToPosition(position);
        TestSupport.idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the settings tab and, from it, the sub-screen of the row with the key. */
    public static PrefFragment openScreen(FynGeezHelp help, String key) {
        // The settings action is clicked first, so the main list is shown even when another tab or
        // a sub-screen was open.
        help.findViewById(R.id.action_settings).performClick();
        row(shown(help), key).performClick();
        return shown(help);
    }

    @Test
    public void soundScreenSavesVibrationAndGivesASample() {
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        PrefFragment sound = openScreen(help, "pref_sound");
        assertNotNull(sound.findPreference("vibrate_on"));
        // The row is a two-state preference whose default is false here, so one click saves true.
        row(sound, "vibrate_on").performClick();
        assertTrue(prefs.getBoolean("vibrate_on", false));

        SeekBar bar = row(sound, "vibration_intensity").findViewById(R.id.seekbar);
        assertEquals(50, bar.getMax());
        // One DPAD_RIGHT press moves the bar by one step; the change is both saved and played as a
        // sample vibration.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int intensity = prefs.getInt("vibration_intensity", -1);
        assertTrue(intensity > 0);
        // The shadow vibrator records the length of the last vibration, which must equal the saved
        // intensity, showing that the sample uses the new value.
        assertEquals(intensity, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Back returns to the main settings list, not out of the app
        help.onBackPressed();
        // Back pops the sub-screen off the fragment stack instead of finishing the activity.
        assertFalse(help.isFinishing());
        assertNotNull(shown(help).findPreference("pref_sound"));
        // a sub-screen left for another tab is not shown again by Back
        row(shown(help), "pref_sound").performClick();
        // Switching to the home tab while the sound screen is open means the next Back has no
        // sub-screen to return to, so it finishes the activity.
        help.findViewById(R.id.action_home).performClick();
        TestSupport.idle();
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void barWithAMinimumSavesWhereADragEnds() {
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        SeekBarPreference pref = openScreen(help, "pref_sound").findPreference("vibration_intensity");
        // With a minimum of 5 the bar shows value minus minimum, so a stored 50 would sit at 45,
        // the bar's far end.
        pref.setMinValue(5);
        pref.setValue(45); // the bar at 40 of 45
        SeekBar bar = row(shown(help), "vibration_intensity").findViewById(R.id.seekbar);
        // dragged to its far end, 45 on the bar
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : 5000, 5, 0));
        assertEquals(45, bar.getProgress());
        // The saved value adds the minimum back onto the bar position: 45 + 5 = 50, which proves
        // the save happens on the drag's end and uses the offset.
        assertEquals(50, prefs.getInt("vibration_intensity", -1));
    }

    @Test
    public void changedSettingReachesTheKeyboard() {
        // The keyboard is bound first with the default number row, so the key '1' exists before
        // the setting changes.
        TestSupport.Bound bound = TestSupport.bind(0);
        assertNotNull(TestSupport.findKey(bound.keyboard, '1'));
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        PrefFragment appearance = openScreen(help, "pref_appearance");
        row(appearance, "show_number_row").performClick();
        assertFalse(prefs.getBoolean("show_number_row", true));
        // Starting input again makes the keyboard pick up the changed preference.
        TestSupport.startInput(bound);
        // findKey signals a missing key with an AssertionError, so reaching the throw means the
        // key '1' was still found.
        try {
            TestSupport.findKey(bound.keyboard, '1');
            throw new IllegalStateException("number row still shown");
        } catch (AssertionError expected) {
            // no key '1' any more
        }
    }

    @Test
    public void spinnerPreferencesSaveTheChosenValue() {
        Robolectric.setupService(EthiopicIME.class); // the chosen keyboard runs before any field has focus
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        PrefFragment appearance = openScreen(help, "pref_appearance");
        Spinner fonts = row(appearance, "font_name").findViewById(R.id.spinner);
        // each font is drawn in its own typeface
        TextView row = (TextView) fonts.getAdapter().getDropDownView(2, null, new FrameLayout(help));
        assertEquals(FynGeezApp.getTypeface(app, "fonts/AbyssinicaSIL-Regular.ttf"), row.getTypeface());
        fonts.setSelection(2);
        Spinner sizes = row(appearance, "font_size").findViewById(R.id.spinner);
        // Choosing size entry 2 is stored so that getFontData reads it as a size delta of 4.
        sizes.setSelection(2);
        TestSupport.idleFor(100);
        FontData font = GeezUiUtils.getFontData(prefs);
        assertEquals("fonts/AbyssinicaSIL-Regular.ttf", font.fontName);
        assertEquals(4, font.sizeDelta);

        help.onBackPressed();
        // After Back the main list is already shown, so only the row click is needed, without
        // clicking the settings action again.
        PrefFragment ethiopic = shownAfter(help, "pref_ethiopic");
        Spinner layouts = row(ethiopic, "geez_layout").findViewById(R.id.spinner);
        // The layout values are the strings "0", "1" and so on, so choosing position 3 saves "3".
        layouts.setSelection(3);
        TestSupport.idleFor(100);
        assertEquals("3", prefs.getString("geez_layout", null));
    }

    /**
     * The second half of openScreen: it clicks a row in the list already shown and returns the
     * fragment that replaces it.
     */
    private static PrefFragment shownAfter(FynGeezHelp help, String key) {
        row(shown(help), key).performClick();
        return shown(help);
    }

    @Test
    public void everyKeyTheKeyboardReadsHasItsPreferenceType() {
        Map<String, Preference> all = new HashMap<>();
        for (int xml : new int[]{R.xml.prefs, R.xml.pref_sound_vibration, R.xml.appearance_prefs,
                R.xml.pref_ethipic, R.xml.pref_prediction, R.xml.pref_about}) {
            // Each screen's XML is inflated with a fresh manager and no root, so every key is
            // checked without opening any screen.
            collect(new androidx.preference.PreferenceManager(app).inflateFromResource(app, xml, null), all);
        }
        for (String key : Arrays.asList("vibrate_on", "sound_on", "popup_on", "auto_cap", "quick_fixes",
                "show_sub_keys_", "doublespace_enabled", "show_number_row", "show_suggestions", "auto_complete",
                "bigram_suggestion", "recorrection_enabled", "candidate_bottom", "animate_suggestion_enabled")) {
            // The key is passed as the failure message, so a failure names the key that broke.
            assertTrue(key, all.get(key) instanceof TwoStatePreference);
        }
        assertTrue(all.get("vibration_intensity") instanceof SeekBarPreference);
        SimpleSpinnerPreference layout = (SimpleSpinnerPreference) all.get("geez_layout");
        // parseInt throws NumberFormatException on any value that is not an integer, which fails
        // the test.
        for (String v : layout.values) Integer.parseInt(v);
        assertTrue(all.get("font_name") instanceof FontPreference);
        for (String v : ((FontSizePreference) all.get("font_size")).values) Integer.parseInt(v);
        List<CharSequence> voice = Arrays.asList(((ListPreference) all.get("voice_mode")).getEntryValues());
        assertTrue(voice.contains(app.getString(R.string.voice_mode_main)));
        assertTrue(voice.contains(app.getString(R.string.voice_mode_off)));
        // These two rows open activities through their intents rather than storing a value, so the
        // test checks the target class.
        assertEquals(KeyboardSizePreference.class.getName(), all.get("keyboard_size").getIntent().getComponent().getClassName());
        assertEquals(PrivacyPolicy.class.getName(), all.get("privacy_policy").getIntent().getComponent().getClassName());
        // No screen carries a row for this key.
        assertNull(all.get("selected_languages"));
    }

    /**
     * Walks the preference tree depth first, so nested categories add their children too; a key
     * found twice keeps the last preference, and preferences without a key go under the null key.
     */
    private static void collect(PreferenceGroup group, Map<String, Preference> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            into.put(p.getKey(), p);
            if (p instanceof PreferenceGroup) collect((PreferenceGroup) p, into);
        }
    }
}
