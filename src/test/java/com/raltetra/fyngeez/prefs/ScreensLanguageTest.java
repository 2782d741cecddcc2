/*
 * Drives the help activity's language tab: it opens the tab, taps checkbox rows, then leaves
 * through another tab button and reads the saved selected_languages preference. How many languages
 * the tab lists depends on the app's device check for ads, so each test first waits for that check
 * with deviceCheckDone. A shadow for DownloadManager.Request, registered in @Config, reports
 * status 0 as pending, so a dictionary just queued counts as under way.
 */
package com.raltetra.fyngeez.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.FynGeezHelp;
import com.raltetra.fyngeez.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** The language tab: one checkbox per language, saved as a CSV, dictionaries queued. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreensLanguageTest.PendingDownloads.class)
public class ScreensLanguageTest {

    /** As on Android, a download just queued is pending (Robolectric leaves its status 0). */
    @Implements(DownloadManager.Request.class)
    public static class PendingDownloads extends ShadowDownloadManager.ShadowRequest {
        @Override
        public int getStatus() {
            // Only the unset status 0 becomes STATUS_PENDING; any other status passes through
            // unchanged.
            return super.getStatus() == 0 ? DownloadManager.STATUS_PENDING : super.getStatus();
        }
    }

    /**
     * The app's default preferences, where the tab saves the CSV when it is left.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());

    /** Waits for the device check started by the app (it enables ads on this machine). */
    static void deviceCheckDone() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling each round, then fails
        // if ads were never enabled.
        for (int i = 0; i < 500 && !FynGeezApp.getInstance().isAdsEnabled(); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertTrue(FynGeezApp.getInstance().isAdsEnabled());
    }

    private InputLanguageSelection openTab(FynGeezHelp help) {
        help.findViewById(R.id.action_language).performClick();
        TestSupport.idle();
        // The cast fails if a fragment other than the language tab is in the container.
        return (InputLanguageSelection) help.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tapRow(InputLanguageSelection tab, int position) {
        RecyclerView list = tab.getListView();
        // Scrolls first and idles so the row is laid out; RecyclerView gives no view holder for a
        // position that has no view.
        list.scrollToPosition(position);
        TestSupport.idleFor(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void checkedLanguagesAreSavedWhenLeavingTheTab() throws InterruptedException {
        deviceCheckDone();
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        TestSupport.idle();
        InputLanguageSelection tab = openTab(help);
        PreferenceScreen screen = tab.getPreferenceScreen();
        // the device check enabled ads here: four languages, English always on, en,ti by default
        assertEquals(4, screen.getPreferenceCount());
        CheckBoxPreference english = (CheckBoxPreference) screen.getPreference(0);
        assertTrue(english.isChecked());
        assertFalse(english.isEnabled());
        // Index 3 is the second default language, checked alongside English.
        assertTrue(((CheckBoxPreference) screen.getPreference(3)).isChecked());

        tapRow(tab, 1); // Amharic
        // Leaving for the settings tab saves the selection: each code in list order, each followed
        // by a comma, hence the trailing comma.
        help.findViewById(R.id.action_settings).performClick();
        TestSupport.idle();
        assertEquals("en,am,ti,", prefs.getString("selected_languages", null));
    }

    @Test
    public void withoutAdsEightLanguagesAndMissingDictionariesAreQueued() throws InterruptedException {
        // Saved before the activity opens, so the tab starts with en and om checked.
        prefs.edit().putString("selected_languages", "en,om").commit();
        deviceCheckDone();
        FynGeezApp.getInstance().setAdsEnabled(false); // as the check decides on other devices
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        TestSupport.idle();
        InputLanguageSelection tab = openTab(help);
        PreferenceScreen screen = tab.getPreferenceScreen();
        assertEquals(8, screen.getPreferenceCount());
        assertTrue(((CheckBoxPreference) screen.getPreference(2)).isChecked());
        CheckBoxPreference somali = (CheckBoxPreference) screen.getPreference(4);
        assertFalse(somali.isChecked());
        // An unchecked language without its dictionary shows the to_download_dictionary summary.
        assertEquals(help.getString(R.string.to_download_dictionary), somali.getSummary().toString());

        tapRow(tab, 4);
        // Leaving through home also saves, so so is added after om.
        help.findViewById(R.id.action_home).performClick();
        TestSupport.idle();
        assertEquals("en,om,so,", prefs.getString("selected_languages", null));
        // the download of the Somali dictionary is under way
        assertTrue(EthiopicIME.isDictionaryAvailable("so", "dictionary:language_name:so"));
    }
}
