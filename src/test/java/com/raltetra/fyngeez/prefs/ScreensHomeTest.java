/*
 * Runs the help activity's home tab against an apps.xml list. The @Before makes the package
 * com.example.installed resolve as a launcher app, and the @After restores the static
 * GeezUiUtils.siteUrl to the value saved when the test object was built, so a changed value cannot
 * reach later tests. The first test serves the list from a local HTTP server and restarts the app
 * so it downloads the file, then checks the version, links, share intent and list. The other tests
 * write the file directly to check row recycling and parsing.
 */
package com.raltetra.fyngeez.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.FynGeezHelp;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.theme.AppInfo;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** The home tab: version, like/share links and the other-apps list from apps.xml. */
@RunWith(RobolectricTestRunner.class)
public class ScreensHomeTest {

    private static final String APPS = "<apps>"
            + "<app name=\"Alpha\" package=\"com.example.alpha\" icon=\"icons/alpha.png\" rating=\"4.5\"/>"
            + "<app name=\"Beta\" package=\"com.example.installed\" icon=\"\" rating=\"3\"/>"
            + "</apps>";

    private FynGeezApp app;
    /**
     * Captured when the test object is built, before a test can change it.
     */
    private final String siteUrl = GeezUiUtils.siteUrl;

    @After
    public void restoreServer() {
        GeezUiUtils.siteUrl = siteUrl;
    }

    @Before
    public void installBeta() {
        app = FynGeezApp.getInstance();
        // A launcher intent aimed at Beta's package gets a resolving activity; the test expects a
        // package with one to be left off the list.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.installed");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.installed";
        info.activityInfo.name = "com.example.installed.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
    }

    private File appsFile() {
        // The file the app downloads into and AboutFragment reads, in the app's files directory.
        return new File(app.getFilesDir(), "apps.xml");
    }

    @Test
    public void homeTabShowsVersionLinksAndOtherAppsFromServer() throws Exception {
        HttpServer server = TestSupport.serve(Collections.singletonMap("/apps.xml", APPS.getBytes(StandardCharsets.UTF_8)));
        try {
            // the next start of the app reads the server setting and fetches the list
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_url", TestSupport.baseUrl(server)).commit();
            app.onCreate();
            // Polls up to 200 times, 25 ms apart (about five seconds), running TestSupport.idle
            // each round until the file appears. The finally block stops the server even if the
            // wait throws.
            for (int i = 0; i < 200 && !appsFile().exists(); i++) {
                Thread.sleep(25);
                TestSupport.idle();
            }
        } finally {
            server.stop(0);
        }
        assertTrue(appsFile().exists());
        app.setAdsEnabled(false); // the device check decided: no ads, so the list is offered

        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        TestSupport.idle();
        ShadowActivity shadow = shadowOf(help);
        // The version view must show 1.0.0 somewhere in its text.
        assertTrue(((TextView) help.findViewById(R.id.version)).getText().toString().contains("1.0.0"));
        help.findViewById(R.id.likebtn).performClick();
        // The first like button links to siteUrl/like/ plus the package name; the second links to
        // siteUrl/like alone.
        assertEquals(GeezUiUtils.siteUrl + "/like/" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());
        help.findViewById(R.id.likebtnFS).performClick();
        assertEquals(GeezUiUtils.siteUrl + "/like", shadow.getNextStartedActivity().getDataString());
        help.findViewById(R.id.share_btn).performClick();
        // Share starts a chooser, and the send intent is wrapped in its EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(GeezUiUtils.siteUrl));

        // only the app that is not installed is listed; a tap opens its store page
        RecyclerView list = help.findViewById(R.id.other_apps_rv);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        row.performClick();
        assertEquals("market://details?id=com.example.alpha", shadow.getNextStartedActivity().getDataString());
        // The heading toggles the list: one click hides it, and its text then ends with "[open]".
        TextView toggle = help.findViewById(R.id.textView7);
        toggle.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(toggle.getText().toString().endsWith("[open]"));
    }

    @Test
    public void otherAppsRowsScrolledAwayServeTheNextApps() throws Exception {
        // Twelve apps, all with empty icons, no rating and packages that are not installed.
        StringBuilder apps = new StringBuilder("<apps>");
        for (int i = 0; i < 12; i++)
            apps.append("<app name=\"App").append(i).append("\" package=\"com.example.a").append(i).append("\" icon=\"\"/>");
        write(apps.append("</apps>").toString());
        app.setAdsEnabled(false);
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().get();
        RecyclerView list = help.findViewById(R.id.other_apps_rv);
        // Twelve scrolls of 300 reach the end, so early row views are recycled for later apps. The
        // last visible row must then show and open App11, not an app it showed before.
        for (int i = 0; i < 12; i++)
            list.scrollBy(300, 0);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("App11", ((TextView) last.findViewById(R.id.app_name)).getText().toString());
        last.performClick();
        assertEquals("market://details?id=com.example.a11", shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void appsFileParsing() throws Exception {
        AboutFragment about = new AboutFragment();
        // With no file yet the result is null, unlike the empty list that text which is not XML
        // gives below.
        assertNull(about.loadOtherApps());

        write(APPS);
        List<AppInfo> apps = about.loadOtherApps();
        assertEquals(1, apps.size());
        assertEquals("Alpha", apps.get(0).title);
        assertEquals("4.5", apps.get(0).rating);
        // A relative icon path is joined to siteUrl with a slash in between.
        assertEquals(GeezUiUtils.siteUrl + "/icons/alpha.png", apps.get(0).iconUrl);

        // a broken file still gives the apps read before the damage
        write("<apps><app name=\"A\" package=\"p.a\" icon=\"http://127.0.0.1/a.png\"/><app name=\"B\" pack");
        apps = about.loadOtherApps();
        assertEquals(1, apps.size());
        // An absolute icon URL is kept as it is.
        assertEquals("http://127.0.0.1/a.png", apps.get(0).iconUrl);
        // Text that is not XML gives an empty list, not null.
        write("not xml at all");
        assertEquals(0, about.loadOtherApps().size());
    }

    /**
     * Overwrites apps.xml in the files directory with the text as UTF-8.
     */
    private void write(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(appsFile())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
