/*
 * Drives the launcher activity FynGeezHelp under Robolectric while faking the system's input
 * method state. imeState sets the enabled list on the shadow InputMethodManager and the default
 * input method in secure settings. The screen then reacts when it starts, receives a new intent or
 * regains window focus. start builds and sets up the activity and keeps its controller, so
 * newIntent can send later intents to that same instance. Assertions read the status text, the
 * fragment in the container, or the next intent the activity started.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fs.tigrigna.keyboard.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raltetra.fyngeez.prefs.AboutFragment;
import com.raltetra.fyngeez.prefs.InputLanguageSelection;
import com.raltetra.fyngeez.prefs.PrefFragment;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.ImeStateChecker;
import com.raltetra.fyngeez.utils.SetupPrivacyNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The launcher screen: setup steps, tabs, test dialog, theme intent and ads. */
@RunWith(RobolectricTestRunner.class)
public class ScreensHelpTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The value the default input method setting must hold for this keyboard to count as default:
     * package name, a slash, then the full service class name.
     */
    private final String imeId = app.getPackageName() + "/com.raltetra.fyngeez.EthiopicIME";
    /**
     * Set by start and used by newIntent; it always refers to the most recently started activity.
     */
    private ActivityController<FynGeezHelp> controller;

    /** Enables the given keyboards in the system settings and makes one the default. */
    private void imeState(String defaultId, InputMethodInfo... enabled) {
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Arrays.asList(enabled));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultId);
    }

    private InputMethodInfo ours() {
        // Built from the same package and class as imeId, so it stands for this keyboard in the
        // enabled list.
        return new InputMethodInfo(app.getPackageName(), "com.raltetra.fyngeez.EthiopicIME", "FynGeez", null);
    }

    private static InputMethodInfo other() {
        return new InputMethodInfo("com.example.other", "com.example.other.Ime", "Other", null);
    }

    private FynGeezHelp start(Intent intent) {
        controller = Robolectric.buildActivity(FynGeezHelp.class, intent).setup();
        // Idling runs the work the activity posted during setup before the test reads its views.
        TestSupport.idle();
        return controller.get();
    }

    private String status(FynGeezHelp help) {
        return ((TextView) help.findViewById(R.id.infoTextView)).getText().toString();
    }

    private Fragment tab(FynGeezHelp help) {
        return help.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void newIntent(Intent intent) {
        // Pausing, delivering the intent and resuming matches how an activity already in front
        // receives a new intent; the idle then runs what it posted.
        controller.pause().newIntent(intent).resume();
        TestSupport.idle();
    }

    private static String started(ShadowActivity activity) {
        Intent i = activity.getNextStartedActivity();
        // Intents with an explicit component report the class name, and implicit ones, such as the
        // system settings intent, report their action.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    @Test
    public void setupActivatesThenSetsDefault() {
        FynGeezHelp help = start(null);
        assertTrue(status(help).contains("STEP 1"));
        help.findViewById(R.id.activate).performClick();
        ShadowActivity shadow = shadowOf(help);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started(shadow));

        // the privacy hint opens over the system settings and shows its demo switch
        TestSupport.idleFor(600);
        Intent hintIntent = shadow.getNextStartedActivity();
        assertEquals(SetupPrivacyNotification.class.getName(), hintIntent.getComponent().getClassName());
        SetupPrivacyNotification hint = Robolectric.buildActivity(SetupPrivacyNotification.class, hintIntent).setup().get();
        assertTrue(((TextView) hint.findViewById(R.id.description_tv)).getText().length() > 20);
        // A further 1.1 s lets the hint turn its demo switch on by itself; button4 then closes the
        // hint.
        TestSupport.idleFor(1100);
        assertTrue(((Switch) hint.findViewById(R.id.demo_switch)).isChecked());
        hint.findViewById(R.id.button4).performClick();
        assertTrue(hint.isFinishing());

        // once the keyboard is enabled, the poll brings this screen back at step 2
        imeState(null, other(), ours());
        // With another keyboard enabled alongside this one but no default set, a 250 ms idle lets
        // the poll notice and start FynGeezHelp again, which is delivered to the same instance.
        TestSupport.idleFor(250);
        Intent back = shadow.getNextStartedActivity();
        assertEquals(FynGeezHelp.class.getName(), back.getComponent().getClassName());
        newIntent(back);
        assertTrue(status(help).contains("STEP 2"));
        assertFalse(help.findViewById(R.id.activate).isEnabled());

        // Set default switches to the language tab; the status reaches SUCCESS only once the
        // default setting holds imeId and the window regains focus.
        help.findViewById(R.id.setDefault).performClick();
        TestSupport.idle();
        assertEquals(R.id.action_language, ((BottomNavigationView) help.findViewById(R.id.bnve)).getSelectedItemId());
        imeState(imeId, ours());
        help.onWindowFocusChanged(true);
        assertTrue(status(help).contains("SUCCESS"));
        assertEquals(View.GONE, help.findViewById(R.id.activate_root).getVisibility());
    }

    @Test
    public void setupStateComesFromEnabledAndDefaultIme() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check is false while only another keyboard is enabled, and true once this one is enabled
        // even though the other stays default, so it tests enablement, not being default.
        imeState("com.example.other/.Ime", other());
        assertFalse(ImeStateChecker.check(app, imm));
        FynGeezHelp help = start(null);
        assertTrue(status(help).contains("STEP 1"));

        imeState("com.example.other/.Ime", other(), ours());
        assertTrue(ImeStateChecker.check(app, imm));
        help.onWindowFocusChanged(true);
        assertTrue(status(help).contains("STEP 2"));
        assertTrue(help.findViewById(R.id.setDefault).isEnabled());

        // This keyboard listed first with the default set to imeId gives SUCCESS, and set default
        // is then disabled.
        imeState(imeId, ours(), other());
        help.onWindowFocusChanged(true);
        assertTrue(status(help).contains("SUCCESS"));
        assertFalse(help.findViewById(R.id.setDefault).isEnabled());
    }

    @Test
    public void tabsSwitchAndSettingsKeyLandsOnSettings() {
        FynGeezHelp help = start(null);
        // The home tab shows AboutFragment; the theme item starts ThemeActivity instead of
        // swapping the fragment.
        assertTrue(tab(help) instanceof AboutFragment);
        help.findViewById(R.id.action_theme).performClick();
        assertEquals(ThemeActivity.class.getName(), started(shadowOf(help)));
        help.findViewById(R.id.action_language).performClick();
        TestSupport.idle();
        assertTrue(tab(help) instanceof InputLanguageSelection);

        // the keyboard's settings key while this screen is open
        newIntent(new Intent(app, FynGeezHelp.class).putExtra(FynGeezHelp.EXTRA_ACTIVE_TAB, R.id.action_settings));
        assertTrue(tab(help) instanceof PrefFragment);
        // a negative tab restores the last tab chosen
        help.findViewById(R.id.action_home).performClick();
        help.findViewById(R.id.action_language).performClick();
        // Home then language was the last choice, so the negative tab extra brings back
        // InputLanguageSelection.
        newIntent(new Intent(app, FynGeezHelp.class).putExtra(FynGeezHelp.EXTRA_ACTIVE_TAB, -1));
        assertTrue(tab(help) instanceof InputLanguageSelection);
    }

    @Test
    public void floatingButtonAndThirdPartyTheme() {
        FynGeezHelp help = start(null);
        // With ads enabled the floating button opens a dialog holding an edit field; with ads
        // disabled the same button starts ThemeActivity.
        FynGeezApp.getInstance().setAdsEnabled(true);
        help.findViewById(R.id.test_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findEdit(dialog.getWindow().getDecorView()));
        FynGeezApp.getInstance().setAdsEnabled(false);
        help.findViewById(R.id.test_fab).performClick();
        assertEquals(ThemeActivity.class.getName(), started(shadowOf(help)));

        // The apply action carries the theme name and the package that provides it.
        Intent apply = new Intent("com.raltetra.fyngeez.action.APPLY_THIRD_PARTY_THEME")
                .putExtra("theme_name", "Night").putExtra("package_name", "com.example.pack");
        // before setup is complete the screen stays, on its home tab
        FynGeezHelp first = start(apply);
        assertTrue(tab(first) instanceof AboutFragment);
        assertFalse(first.isFinishing());
        // Once this keyboard is default, the same intent stores the gid for that theme and package
        // under selected_theme, starts ThemeActivity and finishes the screen.
        imeState(imeId, ours());
        FynGeezHelp second = start(apply);
        assertEquals(Skin.getGid("Night", "com.example.pack"),
                PreferenceManager.getDefaultSharedPreferences(app).getString("selected_theme", null));
        assertEquals(ThemeActivity.class.getName(), started(shadowOf(second)));
        assertTrue(second.isFinishing());
    }

    private static EditText findEdit(View v) {
        // Depth-first search of the view tree that returns the first EditText found, or null if
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void adsAskAtMostEveryQuarterHour() {
        FynGeezApp fyn = FynGeezApp.getInstance();
        imeState(imeId, ours());
        // An ad is due before any screen has shown one.
        assertTrue(fyn.isAdDue());
        FynGeezHelp help = start(null);
        // Audience Network has no ad, so AdMob is asked and the time is stamped
        assertFalse(fyn.isAdDue());
        // Changing tab and waiting 1.1 s starts no activity.
        help.findViewById(R.id.action_language).performClick();
        TestSupport.idleFor(1100);
        assertEquals(null, shadowOf(help).getNextStartedActivity());

        // a screen opened 8 s before the quarter hour is over asks nothing (the time stays)...
        long recent = System.currentTimeMillis() - 15 * 60 * 1000 + 8000;
        fyn.setLastAdTime(recent);
        start(null);
        assertEquals(recent, (long) ReflectionHelpers.getField(fyn, "lastAdTime"));
        // ...one opened once it is over asks again
        fyn.setLastAdTime(recent - 8100);
        start(null);
        assertFalse(fyn.isAdDue());
    }
}
