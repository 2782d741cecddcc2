/*
 * Follows screens opened from FynGeezHelp's settings tab on a fixed 360x640 dp configuration: the
 * keyboard size slider, the privacy policy text and the legacy SettingsActivity. openFrom clicks a
 * preference row through the ScreensSettingsTest helpers and returns the intent FynGeezHelp
 * started. That intent is then used to build the target activity, so the link and the screen are
 * checked together. Results are read from the default shared preferences, from the "fynGeez"
 * preferences file, or from the views.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.prefs.ScreensSettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Screens opened from the settings tab: keyboard size, privacy policy, legacy settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensFromSettingsTest {

    private final Context app = FynGeezApp.getInstance();

    private FynGeezHelp help() {
        return Robolectric.buildActivity(FynGeezHelp.class).setup().get();
    }

    /** Taps the row of the key on the sub-screen and returns the activity it starts. */
    private Intent openFrom(FynGeezHelp help, String screen, String key) {
        // openScreen navigates to the named sub-screen and row finds the preference with that key;
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity.
        ScreensSettingsTest.row(ScreensSettingsTest.openScreen(help, screen), key).performClick();
        return shadowOf(help).getNextStartedActivity();
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching content descriptions as well as text lets the up button, which has only a
        // description, be found; found.get(0) throws if nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void keyboardSizeResizesTheDemoAndTheKeyboard() {
        // The keyboard is bound first with input type 0 and its height recorded, so the later
        // startInput can show that a saved size reaches the real keyboard and not only the demo.
        TestSupport.Bound bound = TestSupport.bind(0);
        int keyboardHeight = bound.keyboard.getMeasuredHeight();
        Intent intent = openFrom(help(), "pref_appearance", "keyboard_size");
        KeyboardSizePreference size = Robolectric.buildActivity(KeyboardSizePreference.class, intent).setup().get();
        SeekBar bar = size.findViewById(R.id.kb_size_seekBar);
        View demo = size.findViewById(R.id.demo_keyboard);
        // 30 is both the slider's starting progress and the fallback used when reading the saved
        // size below.
        assertEquals(30, bar.getProgress());
        // Laying out the demo at a width of 720 px gives a measured height that can be compared
        // before and after the change.
        TestSupport.layout(demo, 720);
        int demoHeight = demo.getMeasuredHeight();

        // One right-arrow key press raises the progress, and the new value is already saved when
        // the preferences are read right after, with no save step in between.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int saved = prefs.getInt("keyboard_size_20.6.0", 30);
        assertTrue(saved > 30);
        TestSupport.layout(demo, 720);
        assertTrue(demo.getMeasuredHeight() > demoHeight);
        // Input is started again so the bound keyboard measures itself with the saved size.
        TestSupport.startInput(bound);
        assertTrue(bound.keyboard.getMeasuredHeight() > keyboardHeight);

        // The "Default size" button puts both the slider and the stored value back to 30; reading
        // with a -1 fallback shows the key really holds 30.
        withText(size.getWindow().getDecorView(), "Default size").performClick();
        assertEquals(30, bar.getProgress());
        assertEquals(30, prefs.getInt("keyboard_size_20.6.0", -1));
    }

    @Test
    public void privacyPolicyShowsThePolicyText() {
        Intent intent = openFrom(help(), "about", "privacy_policy");
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
        TextView view = policy.findViewById(R.id.webView1);
        String text = view.getText().toString();
        assertTrue(text.startsWith("Privacy policy"));
        // The policy is shown as rendered HTML text: no raw paragraph tags remain, and exactly one
        // URL span is present.
        assertFalse(text.contains("<p>"));
        assertEquals(1, view.getUrls().length); // its link can be followed
    }

    @Test
    public void legacySettingsFromTheUpItemAreSavedWhenConfirmed() {
        FynGeezHelp help = help();
        // The settings action followed by the up item opens the legacy SettingsActivity instead of
        // leaving the app.
        help.findViewById(R.id.action_settings).performClick();
        ScreensSettingsTest.shown(help);
        withText(help.getWindow().getDecorView(), app.getString(androidx.appcompat.R.string.abc_action_bar_up_description)).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity legacy = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((CheckBox) legacy.findViewById(R.id.soundChekBox)).performClick();
        legacy.findViewById(R.id.chooseGeezLayoutBtn).performClick();
        AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the item at position 1 of the layout list is what makes geez_layout read 1
        // below.
        layouts.getListView().performItemClick(null, 1, 1);
        // Clicking the view whose id is 6000 + 4 shows textView2 and leads to themeid 4 being
        // saved.
        legacy.findViewById(6000 + 4).performClick();
        assertEquals(View.VISIBLE, legacy.findViewById(R.id.textView2).getVisibility());
        legacy.findViewById(R.id.saveBtn).performClick();
        // Nothing is written until the save confirmation's positive button is pressed; idle lets
        // posted work finish before the values are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // These values sit in the "fynGeez" preferences file opened in private mode (0), not in
        // the default preferences.
        SharedPreferences saved = app.getSharedPreferences("fynGeez", 0);
        assertEquals(1, saved.getInt("sound_status", 0));
        assertEquals(1, saved.getInt("geez_layout", 0));
        assertEquals(4, saved.getInt("themeid", 0));
        assertTrue(legacy.isFinishing());
    }
}
