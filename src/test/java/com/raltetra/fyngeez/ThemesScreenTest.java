/*
 * Robolectric tests that drive ThemeActivity the way a user would, then check saved preferences,
 * files on disk and the skin that a bound keyboard ends up using. Each test opens the screen and
 * waits on its two pager pages, type 0 for installed skins and type 1 for the online list. It
 * finds rows by skin name, clicks tabs and buttons, and then makes its checks. setUp clears the
 * SkinManager and PreviewManager singletons and the saved preview view before taking the
 * application. Tests that need the online list first start a local HttpServer serving an XML list
 * and screenshots, and point GeezUiUtils.siteUrl at it. Every key the server looks up is recorded
 * in hits, so count can tell how many times a path was fetched, and tearDown stops the server.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fs.tigrigna.keyboard.R;
import com.google.android.material.tabs.TabLayout;
import com.raltetra.fyngeez.theme.PreviewManager;
import com.raltetra.fyngeez.theme.SkinAdapter;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinFiles;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.raltetra.fyngeez.utils.SkinPreviewSaver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The theme screen: its tabs, the installed and online lists, picking, previews, delete, packs. */
@RunWith(RobolectricTestRunner.class)
public class ThemesScreenTest {

    private FynGeezApp app;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * Each key looked up in files is appended here by the overridden get, and count tallies the
     * entries per path; it is a copy-on-write list so appends from the serving side and reads from
     * the test thread don't clash.
     */
    private final List<Object> hits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Cleared before the application is taken, so no skin list or preview state left over from
        // an earlier test is reused by this one.
        resetSingletons();
        app = (FynGeezApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // The server is null for tests that served nothing; a stop delay of 0 shuts it down at
        // once.
        if (server != null)
            server.stop(0);
    }

    /** The singletons outlive one test's application under Robolectric; a process starts without them. */
    static void resetSingletons() {
        // The fields are set by name through reflection, so renaming either private static field
        // makes this fail at run time.
        ReflectionHelpers.setStaticField(SkinManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
        // previewView is a public static field and is cleared directly, so a view from an earlier
        // test's activity isn't reused.
        SkinPreviewSaver.previewView = null;
    }

    /**
     * Polls up to 400 times, running due main-looper tasks and sleeping 15 ms between tries, which
     * is about 6 seconds at most; the final assert turns a timeout into a test failure instead of
     * a silent return.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(15);
        }
        assertTrue(condition.getAsBoolean());
    }

    static ThemeActivity open() throws InterruptedException {
        // The installed list can fill after setup returns, so open waits until page type 0 has at
        // least one item before handing the activity over.
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class).setup().visible().get();
        waitFor(() -> list(a, 0).getAdapter().getItemCount() > 0);
        return a;
    }

    static ThemesFragment page(ThemeActivity a, int type) {
        // Pages are found by their theme.fragment.arg.type argument rather than their position in
        // the fragment manager; a page not yet attached fails the test with no page.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ThemesFragment && f.getArguments().getInt("theme.fragment.arg.type") == type)
                return (ThemesFragment) f;
        throw new AssertionError("no page " + type);
    }

    static RecyclerView list(ThemeActivity a, int type) {
        return page(a, type).getView().findViewById(R.id.theme_rv);
    }

    static Skin skinAt(RecyclerView rv, int i) {
        return ((SkinAdapter) rv.getAdapter()).getSkin(i);
    }

    /** The row of the named skin, scrolled into view, or null when the list doesn't show it. */
    static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (name.equals(skinAt(rv, i).name)) {
                // Scrolling to the row and then measuring and laying out the list at its own size
                // makes the RecyclerView bind a holder for position i, so
                // findViewHolderForAdapterPosition returns a view even for a row that was off
                // screen.
                rv.scrollToPosition(i);
                rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
                rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
                // Runs posted work, such as bind callbacks, before the row's views are read.
                ShadowLooper.idleMainLooper();
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    static boolean marked(RecyclerView rv, String name) {
        // A skin counts as marked when selected_fab in its row is visible; the name must be in the
        // current list, since row returns null otherwise.
        return row(rv, name).findViewById(R.id.selected_fab).getVisibility() == View.VISIBLE;
    }

    static void clickTab(ThemeActivity a, int type, String text) {
        LinearLayout tabs = page(a, type).getView().findViewById(R.id.catagoryContainer);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView t = (TextView) tabs.getChildAt(i);
            // Only visible tabs match, so a tab that exists but is hidden for the current list is
            // reported as missing.
            if (text.equals(t.getText().toString()) && t.getVisibility() == View.VISIBLE) {
                t.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /**
     * Depth-first search from v for the first TextView whose text starts with prefix, or null when
     * there is none.
     */
    static View findText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null)
                    return found;
            }
        return null;
    }

    static File userSkin(String name, String backgroundImage) throws Exception {
        // Writes an editable skin with the given background image name and a fixed colour as
        // name.skn under filesDir/skins, where the installed list picks up user skins, and returns
        // that file.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "skins");
        dir.mkdirs();
        Skin s = new Skin(name);
        s.skinEditable = true;
        s.backgroundImagePath = backgroundImage;
        s.backgroundColor = 0xff336699;
        File f = new File(dir, name + ".skn");
        SkinFiles.saveSkin(s, f);
        return f;
    }

    /**
     * Path-to-bytes map that the local server serves; tests replace entries while running to
     * change what the next fetch returns.
     */
    private Map<String, byte[]> files;

    private void serveOnlineList() throws Exception {
        files = new ConcurrentHashMap<String, byte[]>() {
            @Override
            public byte[] get(Object key) {
                // Recorded before the lookup, so a request for a path with no entry still counts
                // as a hit.
                hits.add(key);
                return super.get(key);
            }
        };
        server = TestSupport.serve(files);
        // The online list is fetched from this base, which keeps the tests on the local server.
        GeezUiUtils.siteUrl = TestSupport.baseUrl(server);
        // Two packs in different categories; Red Pack carries a version, and both screenshot URLs
        // point at the local server so screenshot fetches appear in hits.
        files.put("/fg_third_party_theme.xml", ("<skins>"
                + "<item package=\"com.example.redpack\" name=\"Red Pack\" screen=\"" + GeezUiUtils.siteUrl + "/red.png\" category=\"Bold\" version=\"3\"/>"
                + "<item package=\"com.example.bluepack\" name=\"Blue Pack\" screen=\"" + GeezUiUtils.siteUrl + "/blue.png\" category=\"Calm\"/>"
                + "</skins>").getBytes());
    }

    /**
     * Counts only exact matches of path among the recorded keys.
     */
    private int count(String path) {
        int n = 0;
        for (Object h : hits)
            n += path.equals(h) ? 1 : 0;
        return n;
    }

    /** Serves the online list and opens the theme screen on its online tab, once the list is shown. */
    private ThemeActivity openOnline() throws Exception {
        serveOnlineList();
        ThemeActivity a = open();
        showOnlineTab(a, 1);
        // Waiting for exactly two items means the served list has been parsed and shown, not
        // merely that the page exists.
        waitFor(() -> list(a, 1).getAdapter().getItemCount() == 2);
        return a;
    }

    private static void showOnlineTab(ThemeActivity a, int page) {
        ((ViewPager) a.findViewById(R.id.theme_pager)).setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void themeScreenHasInstalledAndOnlineTabsAndCreatesATheme() throws Exception {
        // Checks both tabs and their page types, then checks that the create button starts
        // ThemeEditor carrying no extra_skin_name.
        ThemeActivity a = open();
        TabLayout tabs = a.findViewById(R.id.theme_tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().contains("INSTALLED"));
        assertTrue(tabs.getTabAt(1).getText().toString().contains("ONLINE STORE"));
        assertEquals(0, page(a, 0).type);
        assertEquals(1, page(a, 1).type);

        a.findViewById(R.id.create_theme_btn).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ThemeEditor.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("extra_skin_name"));
    }

    @Test
    public void installedListHasBuiltinAndUserSkinsAndMarksTheSelectedOneInEveryCategory() throws Exception {
        // The user skin and the saved Black selection both exist before the screen opens, so the
        // first load of the list sees them.
        userSkin("Mine", "");
        prefs.edit().putString("selected_theme", Skin.getGid("Black", app.getPackageName())).apply();
        ThemeActivity a = open();
        RecyclerView rv = list(a, 0);

        assertNotNull(row(rv, "iLike"));
        assertNotNull(row(rv, "Material dark"));
        View mine = row(rv, "Mine");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.edit_btn).getVisibility());
        // The mark here comes only from the saved selected_theme; nothing has been clicked yet.
        assertTrue(marked(rv, "Black"));
        assertFalse(marked(rv, "iLike"));
        // Edit passes the skin's gid, and the editor resolves it back to the plain name shown in
        // its name field.
        row(rv, "Mine").findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Skin.getGid("Mine", app.getPackageName()), edit.getStringExtra("extra_skin_name"));
        ThemeEditor editor = Robolectric.buildActivity(ThemeEditor.class, edit).setup().get();
        assertEquals("Mine", ((TextView) editor.findViewById(R.id.theme_name_et)).getText().toString());

        // Color theme filters Black out, so row returns null for it, and the skin named 1 in that
        // category isn't marked because Black is still the selection.
        clickTab(a, 0, "Color theme");
        assertNull(row(rv, "Black"));
        assertFalse(marked(rv, "1"));
        // Back on Classic the selection is marked again, which shows that marks are worked out
        // again for each category shown.
        clickTab(a, 0, "Classic");
        assertTrue(marked(rv, "Black"));
        assertFalse(marked(rv, "iLike"));
    }

    @Test
    public void pickingAThemeSavesItAndTheKeyboardRedrawsWithIt() throws Exception {
        // The keyboard is bound before the screen opens, so picking a theme must change a keyboard
        // that is already live.
        TestSupport.Bound b = TestSupport.bind(0);
        ThemeActivity a = open();
        RecyclerView rv = list(a, 0);

        // Clicking a row's kb_view picks that skin: the gid is saved, and the bound keyboard
        // switches skins and repaints its emoji background with Black's colour.
        row(rv, "Black").findViewById(R.id.kb_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Skin.getGid("Black", app.getPackageName()), prefs.getString("selected_theme", null));
        assertEquals("Black", b.keyboard.getSkin().name);
        Drawable bg = ((ImageView) b.inputView.findViewById(R.id.emoji_bg)).getDrawable();
        assertEquals(0xff151515, ((ColorDrawable) bg).getColor());
        assertTrue(marked(rv, "Black"));

        // The adaptive skin shows a view whose text starts with Adaptive Theme and gives the
        // keyboard a dynamic skin.
        row(rv, "Adaptive-ተለዋዋጭ 1").findViewById(R.id.kb_view).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(a.getWindow().getDecorView(), "Adaptive Theme"));
        assertTrue(b.keyboard.getSkin().isDynamic);
    }

    @Test
    public void onlineListIsDownloadedShownWithScreenshotsAndOpensTheStorePage() throws Exception {
        // Online rows show a Download label, their screenshot is requested from the server, and a
        // click opens the store page for the pack's package without saving a theme.
        ThemeActivity a = openOnline();
        RecyclerView rv = list(a, 1);

        // The downloaded list is kept in onlineSkinsFile, and that saved copy is what spares a
        // second fetch later.
        assertTrue(SkinManager.onlineSkinsFile.length() > 0);
        View red = row(rv, "Red Pack");
        assertEquals(" Download ", ((TextView) red.findViewById(R.id.pro_tv)).getText().toString());
        waitFor(() -> count("/red.png") > 0);

        red.findViewById(R.id.kb_view).performClick();
        // The store intent is started through the application, so it is read from the
        // application's shadow rather than the activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.redpack", store.getDataString());
        assertFalse(prefs.contains("selected_theme"));
    }

    @Test
    public void categoryTabsFilterAndReloadFetchesTheListAgain() throws Exception {
        ThemeActivity a = openOnline();
        RecyclerView rv = list(a, 1);
        // Exactly one fetch of the list happens when the online tab is first shown.
        assertEquals(1, count("/fg_third_party_theme.xml"));

        // Calm holds only Blue Pack, and All then shows both packs again.
        clickTab(a, 1, "Calm");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Blue Pack", skinAt(rv, 0).name);
        clickTab(a, 1, "All");
        assertEquals(2, rv.getAdapter().getItemCount());

        // shown again within 10 hours: the saved copy is used
        showOnlineTab(a, 0);
        // Shown again soon after the first fetch, the page reuses the saved list; the sleep gives
        // any fetch that might have started time to reach the server before the count is checked.
        showOnlineTab(a, 1);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("/fg_third_party_theme.xml"));

        // RELOAD fetches again even though a saved copy exists, and the list then refills with
        // both items.
        clickTab(a, 1, "RELOAD");
        waitFor(() -> count("/fg_third_party_theme.xml") == 2);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
    }

    /**
     * Reads the whole file and decodes it, returning null when it can't be read or its bytes
     * aren't a decodable image, so waitFor can poll until the thumbnail has been fully written.
     */
    static Bitmap decode(File f) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewsAreRenderedIntoSkinThumbsAndTheRowRefreshes() throws Exception {
        // Native graphics mode renders real pixels into the preview, which is what lets the corner
        // colour below be checked.
        ThemeActivity a = open();
        RecyclerView rv = list(a, 0);
        // Position 2 of the installed list is expected to be Sublime, and its thumbnail is a file
        // named by its gid under filesDir/skinThumbs.
        Skin sublime = skinAt(rv, 2);
        assertEquals("Sublime", sublime.name);
        File thumb = new File(app.getFilesDir(), "skinThumbs/" + sublime.gid());
        waitFor(thumb::exists);
        waitFor(() -> decode(thumb) != null);

        Bitmap bm = decode(thumb);
        assertEquals(720, bm.getWidth());
        assertEquals(480, bm.getHeight());
        // Pixel (1,1) must lie within 12 steps of the expected value in both red and blue; for
        // example, a red of 0xd0 passes because it is 9 off, but 0xcc fails because it is 13 off.
        int corner = bm.getPixel(1, 1);
        assertTrue(Math.abs(Color.red(corner) - 0xd9) < 12 && Math.abs(Color.blue(corner) - 0xd7) < 12);

        // a row scrolled into view later is redrawn once its preview is ready
        int last = rv.getAdapter().getItemCount() - 1;
        // Counts change notifications whose range covers the last position; for example, start 5
        // with count 3 covers positions 5 to 7.
        int[] redrawn = {0};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                redrawn[0] += start <= last && last < start + count ? 1 : 0;
            }
        });
        // Bringing the last row into view should start its preview, and the adapter then notifies
        // a change for that row once the file is written.
        row(rv, skinAt(rv, last).name);
        waitFor(() -> redrawn[0] > 0);
        assertTrue(skinAt(rv, last).previewFile().exists());
    }

    @Test
    public void deletingAUserSkinRemovesItsFilesAndTheKeyboardFallsBack() throws Exception {
        // The skin has a background image and a thumbnail, and it is both selected and in use by a
        // keyboard, so deleting it must clean up its files and also reset the selection.
        File skn = userSkin("Mine", "bg1.jpg");
        File bg = new File(skn.getParentFile(), "bg1.jpg");
        new FileOutputStream(bg).close();
        String gid = Skin.getGid("Mine", app.getPackageName());
        File thumb = new File(FynGeezApp.skinThumbsDir, gid);
        new FileOutputStream(thumb).close();
        prefs.edit().putString("selected_theme", gid).apply();
        TestSupport.Bound b = TestSupport.bind(0);
        assertEquals("Mine", b.keyboard.getSkin().name);

        ThemeActivity a = open();
        RecyclerView rv = list(a, 0);
        int rows = rv.getAdapter().getItemCount();
        row(rv, "Mine").findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();

        // The row leaves the adapter at once, its skin file, image and thumbnail are gone,
        // selected_theme is removed, and the bound keyboard falls back to iLike.
        assertEquals(rows - 1, rv.getAdapter().getItemCount());
        assertNull(row(rv, "Mine"));
        assertFalse(skn.exists());
        assertFalse(bg.exists());
        assertFalse(thumb.exists());
        assertFalse(prefs.contains("selected_theme"));
        assertEquals("iLike", b.keyboard.getSkin().name);
    }

    /** Resources of a theme pack: its values by "type/name". */
    static class PackResources extends Resources {
        /**
         * Each key's position in names is its id offset, and values holds the value stored under
         * each key.
         */
        final Map<String, Object> values = new HashMap<>();
        final List<String> names = new CopyOnWriteArrayList<>();

        PackResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            // An id is 0x7f010000 plus the key's position, or 0 when the key is absent; for
            // example, the third key put gets 0x7f010002, and a repeated key resolves to its first
            // position.
            int i = names.indexOf(type + "/" + name);
            return i < 0 ? 0 : 0x7f010000 + i;
        }

        private Object value(int id) {
            // Maps an id back to its key by the same offset and throws NotFoundException for any
            // id outside the range that was put, as Resources does for unknown ids.
            if (id < 0x7f010000 || id - 0x7f010000 >= names.size())
                throw new NotFoundException("" + id);
            return values.get(names.get(id - 0x7f010000));
        }

        @Override
        public String getString(int id) {
            return (String) value(id);
        }

        @Override
        public int getColor(int id) {
            return (Integer) value(id);
        }

        @Override
        public boolean getBoolean(int id) {
            return (Boolean) value(id);
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Drawables are stored as colour ints and handed back as ColorDrawables, which lets
            // the test compare colours afterwards.
            return new ColorDrawable((Integer) value(id));
        }

        void put(String typeName, Object value) {
            names.add(typeName);
            values.put(typeName, value);
        }
    }

    @Test
    public void installedThemePackIsListedAndTheKeyboardUsesItsResources() throws Exception {
        // Registers a pack with an activity that answers the third-party theme action and gives it
        // PackResources, so the app finds it as an installed theme pack.
        String pkg = "com.example.greenpack";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(info);
        ComponentName theme = new ComponentName(pkg, pkg + ".Theme");
        spm.addActivityIfNotPresent(theme);
        spm.addIntentFilterForActivity(theme, new IntentFilter("com.raltetra.fyngeez.ACTION_THIRD_PARTY_THEME"));
        PackResources res = new PackResources(app.getResources());
        res.put("string/app_name", "Green Pack");
        res.put("color/background_color", 0xff00aa00);
        res.put("color/normal_text_color", 0xffffff00);
        res.put("string/key_space", "2.5");
        res.put("drawable/normal_key", 0xffaa0000);
        res.put("drawable/keyboard_background", 0xff00bb00);
        // Only this entry's id matters: the test checks that the pack's GIF background id is
        // nonzero.
        res.put("raw/keyboard_background", "gif");
        // ShadowPackageManager.resources is keyed by package name and supplies each pack's
        // Resources.
        ShadowPackageManager.resources.put(pkg, res);
        // a second pack without a name of its own
        String plain = "com.example.plainpack";
        // This pack has no string/app_name and is listed under its package name instead.
        ComponentName plainTheme = new ComponentName(plain, plain + ".Theme");
        spm.addActivityIfNotPresent(plainTheme);
        spm.addIntentFilterForActivity(plainTheme, new IntentFilter("com.raltetra.fyngeez.ACTION_THIRD_PARTY_THEME"));
        ShadowPackageManager.resources.put(plain, new PackResources(app.getResources()));

        TestSupport.Bound b = TestSupport.bind(0);
        ThemeActivity a = open();
        RecyclerView rv = list(a, 0);
        assertNotNull(row(rv, plain));
        row(rv, "Green Pack").findViewById(R.id.kb_view).performClick();
        ShadowLooper.idleMainLooper();

        // The saved gid combines the pack's app_name with its package.
        assertEquals(Skin.getGid("Green Pack", pkg), prefs.getString("selected_theme", null));
        Skin used = b.keyboard.getSkin();
        assertTrue(used.external);
        assertEquals(0xffffff00, used.normalKeyTextColor);
        // key_space is stored as the string 2.5 and read back as a float.
        assertEquals(2.5f, used.getExternalFloat(com.raltetra.fyngeez.resources.ResourceKeys.KEY_SPACE), 0);
        assertTrue(used.idMap.get(com.raltetra.fyngeez.resources.ResourceKeys.KEYBOARD_BACKGROUND_GIF) != 0);
        Drawable bg = ((ImageView) b.inputView.findViewById(R.id.emoji_bg)).getDrawable();
        // The pack's keyboard_background drawable appears behind the emoji view.
        assertEquals(0xff00bb00, ((ColorDrawable) bg).getColor());

        // a chosen pack that is no longer installed: a new keyboard falls back to the default theme
        prefs.edit().putString("selected_theme", Skin.getGid("Gone Pack", "com.example.gonepack")).apply();
        // A keyboard bound afresh reads the saved gid of a pack that isn't installed and uses
        // iLike.
        assertEquals("iLike", TestSupport.bind(0).keyboard.getSkin().name);
    }

    @Test
    public void adaptiveThemeTakesTheColoursOfTheAppBeingTypedIn() throws Exception {
        // The adaptive skin is selected before binding, so the keyboard starts out with it.
        prefs.edit().putString("selected_theme", Skin.getGid("Adaptive-ተለዋዋጭ 1", app.getPackageName())).apply();
        TestSupport.Bound b = TestSupport.bind(0);
        b.info.packageName = app.getPackageName();  // as the system's input method manager fills it
        TestSupport.startInput(b);
        int accent = androidx.core.content.ContextCompat.getColor(app, R.color.accent);
        // The adaptive skin takes the typed-in app's accent colour as its popup key background;
        // waiting allows the colours to be applied after startInput returns.
        waitFor(() -> b.keyboard.getSkin().popupKeyBgColor == accent);
        assertTrue(b.keyboard.getSkin().isDynamic);
        assertNotEquals(0xffdadada, b.keyboard.getSkin().backgroundColor);

        // an app on a light platform theme, whose primary text colour is a colour state list
        ComponentName light = new ComponentName("com.example.light", "com.example.light.Main");
        // The activity is registered as a launcher entry on Theme_Material_Light, which makes the
        // package's theme available for the adaptive skin to read.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(light).theme = android.R.style.Theme_Material_Light;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(light, launcher);
        b.info.packageName = light.getPackageName();
        TestSupport.startInput(b);
        waitFor(() -> b.keyboard.getSkin().normalKeyTextColor == 0xde000000);  // that list's default colour
    }

    @Test
    public void categoryTabsFollowTheListAndAllOnlyWithTwoCategories() throws Exception {
        // Tabs follow the categories in the list: All appears only when the list has two or more
        // categories, and uncategorised items appear under Classic.
        ThemeActivity a = openOnline();
        RecyclerView rv = list(a, 1);
        assertEquals("[RELOAD, All, Bold, Calm]", tabs(a));

        // Changing the served bytes only takes effect on the next RELOAD.
        files.put("/fg_third_party_theme.xml", "<skins><item package=\"p.one\" name=\"One\" category=\"Bold\"/></skins>".getBytes());
        clickTab(a, 1, "RELOAD");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("[RELOAD, Bold]", tabs(a));

        files.put("/fg_third_party_theme.xml", "<skins><item package=\"p.one\" name=\"One\"/><item package=\"p.two\" name=\"Two\" category=\"Bold\"/><item package=\"p.3\" name=\"Three\" category=\"Calm\"/></skins>".getBytes());
        clickTab(a, 1, "RELOAD");
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("[RELOAD, All, Classic, Bold, Calm]", tabs(a));
    }

    /** The visible category tabs of a page, in order. */
    private static String tabs(ThemeActivity a) {
        // Reads page 1, the online list, whose catagoryContainer holds the tabs.
        LinearLayout tabs = page(a, 1).getView().findViewById(R.id.catagoryContainer);
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add(((TextView) tabs.getChildAt(i)).getText().toString());
        return shown.toString();
    }
}
