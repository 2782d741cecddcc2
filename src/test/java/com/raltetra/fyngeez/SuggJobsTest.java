/*
 * Runs the suggestion features end to end with EthiopicIME bound to an editor. open writes the
 * language preferences, binds the service through TestSupport.bind and shows its window. type taps
 * keys, and waitShown waits for the background dictionary, the lookup and a layout pass.
 * Candidates are tapped by drawing CandidateView into the Drawn canvas, which records each word's
 * centre x and bold flag, and then sending down and up touch events at that x. The download and
 * contacts tests register local content providers, a local HTTP server and Robolectric's download
 * manager, and restore GeezUiUtils.siteUrl afterwards.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.TextView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.download.DownloadRegistry;
import com.raltetra.fyngeez.permission.AskActivity;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The suggestion jobs, through EthiopicIME bound to an editor: keys tapped on the keyboard, candidates
 * tapped on the real CandidateView (each tap is drawn between finger down and up, as a frame would).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuggJobsTest {

    @Test
    public void typingShowsRankedSuggestionsWithTheRecommendedOneBold() {
        TestSupport.Bound b = open("en", 0);
        typeSloppyThw(b);
        List<CharSequence> shown = cv(b).getSuggestions();
        // The typed word comes first and the correction "the" second, with no duplicates; the
        // drawn words match the shown list, and indexOf and lastIndexOf both giving 1 means
        // exactly one word is bold.
        assertEquals("thw", shown.get(0).toString());
        assertEquals("the", shown.get(1).toString());
        assertEquals(shown.size(), new HashSet<>(strings(shown)).size());
        Drawn d = draw(cv(b));
        assertEquals(strings(shown), d.words);
        assertEquals(1, d.bold.indexOf(true));
        assertEquals(1, d.bold.lastIndexOf(true));

        // Three deletes remove "thw" entirely; with nothing composed, the candidate switcher shows
        // its MENU child.
        for (int i = 0; i < 3; i++)
            TestSupport.tapKey(b.keyboard, -5);
        TestSupport.idleFor(100);
        assertEquals("", b.text());
        assertEquals(SuggestionMode.MENU.ordinal(), b.ime.keyboardSwitcher.getCandidateSwitcher().getDisplayedChild());
    }

    @Test
    public void pickingASuggestionReplacesTheWordAndPickingTheTypedWordOffersToSaveIt() {
        TestSupport.Bound b = open("en", 0);
        typeSloppyThw(b);
        // Picking "the" replaces the composed "thw" and adds a space.
        tapWord(b, "the");
        assertEquals("the ", b.text());

        type(b, "zork");
        // Picking a typed word the dictionary lacks commits it and offers to save it, with the
        // word first in the strip.
        tapWord(b, "zork");
        assertEquals("the zork ", b.text());
        assertTrue(cv(b).isAddToDictionaryShown());
        assertEquals("zork", cv(b).getSuggestions().get(0).toString());
    }

    @Test
    public void aSavedWordIsSuggestedAlsoAfterARestart() {
        TestSupport.Bound b = open("en", 0);
        type(b, "zork");
        tapWord(b, "zork");
        // A second tap on the word while the offer shows saves it and hides the offer.
        tapWord(b, "zork");
        assertFalse(cv(b).isAddToDictionaryShown());

        // the system may end the keyboard's process at any time: a new one starts
        TestSupport.Bound again = open("en", 0);
        type(again, "zor");
        assertTrue(strings(cv(again).getSuggestions()).contains("zork"));
    }

    @Test
    public void separatorAutocorrectsAndBackspaceUndoes() {
        // With recorrection on, the space replaces "thw" with "the ", and an immediate delete
        // undoes both the correction and the space.
        prefs().edit().putBoolean("recorrection_enabled", true).commit();
        TestSupport.Bound b = open("en", 0);
        typeSloppyThw(b);
        TestSupport.tapKey(b.keyboard, ' ');
        assertEquals("the ", b.text());
        TestSupport.tapKey(b.keyboard, -5);
        assertEquals("thw", b.text());
    }

    @Test
    public void movingTheCursorIntoAWordComposesItAgain() {
        TestSupport.Bound b = open("en", 0);
        // The text is committed with the cursor at 11; the cursor is then moved to 2 and the
        // change reported the way the framework does. As a result, "hello" becomes the composing
        // span 0..5 and the first suggestion.
        b.connection.commitText("hello world", 1);
        b.ime.onUpdateSelection(0, 0, 11, 11, -1, -1);
        b.edit.setSelection(2);
        b.ime.onUpdateSelection(11, 11, 2, 2, -1, -1);
        TestSupport.idleFor(200);
        waitShown(b);
        assertEquals("hello", cv(b).getSuggestions().get(0).toString());
        assertEquals(0, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(b.edit.getText()));
        assertEquals(5, android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(b.edit.getText()));
    }

    @Test
    @Config(qualifiers = "land")
    public void editorCompletionsAreShownAndCommitted() {
        // The binding is built by hand around an AutoCompleteTextView; onCreateInputConnection
        // fills the EditorInfo before its package name is set.
        prefs().edit().putString("selected_languages", "en").putString("input_language", "en").commit();
        TestSupport.Bound b = new TestSupport.Bound();
        b.activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoCompleteTextView edit = new AutoCompleteTextView(b.activity);
        edit.setAdapter(new ArrayAdapter<>(b.activity, android.R.layout.simple_list_item_1, new String[] {"Asmara", "Assab"}));
        b.edit = edit;
        b.activity.setContentView(edit);
        edit.requestFocus();
        b.info = new EditorInfo();
        b.connection = edit.onCreateInputConnection(b.info);
        b.info.packageName = b.activity.getPackageName();
        b.ime = Robolectric.setupService(EthiopicIME.class);
        TestSupport.startInput(b);
        showImeWindow(b);
        edit.setText("As");
        edit.showDropDown();

        // Completions passed to onDisplayCompletions replace the suggestions in their given order,
        // and tapping one commits its text in place of "As".
        b.ime.onDisplayCompletions(new CompletionInfo[] {new CompletionInfo(1, 0, "Asmara"), new CompletionInfo(2, 1, "Assab")});
        TestSupport.idleFor(100);
        TestSupport.layout(b.inputView, 720);
        assertEquals("[Asmara, Assab]", strings(cv(b).getSuggestions()).toString());
        tapWord(b, "Assab");
        assertEquals("Assab", b.text());
    }

    @Test
    public void committedWordsAreLearnedAndRiseInRank() {
        TestSupport.Bound b = open("en", 0);
        type(b, "thw");
        // "thwack" rises after being committed: its new index is above 0, still behind the typed
        // word, and below its old one.
        int before = strings(cv(b).getSuggestions()).indexOf("thwack");
        tapWord(b, "thwack");
        type(b, "thw");
        int after = strings(cv(b).getSuggestions()).indexOf("thwack");
        assertTrue(before + " -> " + after, after > 0 && after < before);
    }

    @Test
    public void latinAndGeezLanguagesSuggestFromTheirOwnDictionaries() {
        // Each case gives a language, a prefix to type and a word expected among the suggestions;
        // the Ge'ez case uses escapes whose expected word starts with the typed prefix, and
        // onDestroy ends each service before the next opens.
        String[][] cases = {{"en", "hel", "hello"}, {"am", "\u1230", "\u1230\u120b\u1323"}};
        for (String[] c : cases) {
            TestSupport.Bound b = open(c[0], 0);
            type(b, c[1]);
            assertTrue(c[0] + ": " + cv(b).getSuggestions(), strings(cv(b).getSuggestions()).contains(c[2]));
            b.ime.onDestroy();
        }
    }

    @Test
    public void aDownloadedDictionaryIsUnpackedAndUsed() throws Exception {
        // The zip holds so.dict with two words and counts; it is served gzipped at the path the
        // keyboard requests from siteUrl.
        byte[] zip = SuggRulesTest.zip("so.dict", SuggRulesTest.dict("salaan", 200, "subax", 150));
        HttpServer server = TestSupport.serve(Collections.singletonMap("/kbdictv2.php", SuggRulesTest.gzip(zip)));
        String site = GeezUiUtils.siteUrl;
        try {
            // siteUrl is a shared static, so it is pointed at the local server here and restored
            // in finally.
            GeezUiUtils.siteUrl = TestSupport.baseUrl(server);
            TestSupport.Bound b = open("so", 0);

            // the download manager fetches what the keyboard queued; meanwhile the user types
            DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
            // The last row of the download manager's query is taken as the request the keyboard
            // queued, and its URL must include the language.
            Cursor c = dm.query(new DownloadManager.Query());
            long id = -1;
            String url = null;
            while (c.moveToNext()) {
                id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                url = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            }
            assertEquals(GeezUiUtils.siteUrl + "/kbdictv2.php?l=so", url);
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
            // While the download runs, typing "s" gives only the typed letter, since no dictionary
            // for "so" is present yet.
            request.setStatus(DownloadManager.STATUS_RUNNING);
            type(b, "s");
            assertEquals("[s]", cv(b).getSuggestions().toString());
            // The provider serves this file, named after the download id and filled by fetching
            // the queued URL from the local server.
            DownloadProvider.file = new File(app().getCacheDir(), "download-" + id);
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, DownloadProvider.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The provider is registered under the "downloads" authority before the completion
            // broadcast carrying the id is sent.
            Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

            // After settling, the completion toast shows, the dictionary is unpacked under
            // files/dict/so, and the prefix "sa" now suggests a word from it.
            TestSupport.settle();
            assertEquals(app().getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
            assertTrue(new File(app().getFilesDir(), "dict/so/so.dict").isFile());
            type(b, "a");
            assertTrue(cv(b).getSuggestions().toString(), strings(cv(b).getSuggestions()).contains("salaan"));
        } finally {
            GeezUiUtils.siteUrl = site;
            server.stop(0);
        }
    }

    @Test
    public void aDownloadThatFailsToUnpackIsNotReportedInstalled() throws Exception {
        byte[] zip = SuggRulesTest.zip("so.dict", SuggRulesTest.dict("salaan", 200, "subax", 150));
        DownloadProvider.file = new File(app().getCacheDir(), "broken.zip");
        // Only the first 40 bytes are kept, so the zip ends inside its entry and unpacking fails.
        Files.write(DownloadProvider.file.toPath(), Arrays.copyOf(zip, 40)); // cut off inside the entry
        Robolectric.setupContentProvider(DownloadProvider.class, "downloads");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("download_type", "dictionary");
        attrs.put("download_locale", "so");
        // The request is enqueued straight through DownloadRegistry with dictionary type and "so"
        // locale attributes, standing in for the keyboard's own request.
        DownloadRegistry.instance.enqueue("dictionary:language_name:so",
                new DownloadManager.Request(Uri.parse("http://127.0.0.1/kbdictv2.php?l=so")), attrs);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        long id = -1;
        while (c.moveToNext())
            id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(id))).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestSupport.settle();
        // A failed unpack shows no completion toast, and the download's record is gone from the
        // manager.
        assertFalse(ShadowToast.showedToast(app().getString(R.string.download_complete)));
        assertEquals(0, dm.query(new DownloadManager.Query().setFilterById(id)).getCount());
    }

    @Test
    public void contactNamesAreSuggestedOnceTheOfferedPermissionIsGranted() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // A person-name field shows the contacts permission offer in the switcher's second child.
        TestSupport.Bound b = open("en", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        TestSupport.idleFor(100);
        TextView offer = b.ime.keyboardSwitcher.getCandidateSwitcher().getChildAt(1).findViewById(R.id.candidateText);
        assertEquals(app().getString(R.string.contacts_permission_note), offer.getText().toString());
        offer.performClick();

        // the permission dialog: its rationale first, then the system's question, answered yes
        Activity ask = Robolectric.buildActivity(AskActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The rationale's positive button leads to the system request; the permission is granted
        // on the shadow app and the result is delivered with the code AskActivity last requested.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});

        // With the permission granted, "tes" suggests the first word of the contact whose display
        // name starts with those letters.
        type(b, "tes");
        assertTrue(cv(b).getSuggestions().toString(), strings(cv(b).getSuggestions()).contains("Tesfaye"));
    }

    /** The download manager's provider, serving the downloaded file. */
    public static class DownloadProvider extends ContentProvider {
        /**
         * Static so each test can point it at its file before Robolectric creates the provider;
         * each test sets its own.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same file read-only, and the requested mode is ignored.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The contacts provider with two people. */
    public static class ContactsProvider extends DownloadProvider {
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Ignores the uri, projection and selection and returns two rows with only the display
            // name column; the stubs come from DownloadProvider.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[] {"Tesfaye Kebede"});
            c.addRow(new Object[] {"Almaz"});
            return c;
        }
    }

    private static void typeSloppyThw(TestSupport.Bound b) {
        type(b, "th");
        // 'w' touched near its edge with 'e', as a hurried thumb would
        KeyboardKey w = TestSupport.findKey(b.keyboard, 'w');
        // The tap lands 2 px inside the right edge of 'w' and halfway down it.
        TestSupport.tap(b.keyboard, w.left + w.width - 2, w.top + w.height / 2);
        waitShown(b);
    }

    // ---- helpers

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The editor with the keyboard in the language shown on it, as Android shows an input method. */
    static TestSupport.Bound open(String language, int inputType) {
        // The selected list and the input language are both set to the one language, so the
        // keyboard starts in it.
        prefs().edit().putString("selected_languages", language).putString("input_language", language).commit();
        TestSupport.Bound b = TestSupport.bind(inputType);
        showImeWindow(b);
        return b;
    }

    /**
     * The system gives the IME window its token, shows the window (the keyboard goes fullscreen where it
     * should, and its views are shown) and starts input on the focused field again.
     */
    static void showImeWindow(TestSupport.Bound b) {
        try {
            IBinder token = new Binder();
            // setToken is not public, so it is called by reflection on the window's class to give
            // it the token the system would; a failure becomes an AssertionError.
            Method setToken = b.ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(b.ime.getWindow(), token);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        b.ime.showWindow(true);
        // Input is started again after the window is shown, so the shown views receive the editor.
        TestSupport.startInput(b);
    }

    static CandidateView cv(TestSupport.Bound b) {
        return b.inputView.findViewById(R.id.candidates);
    }

    static void type(TestSupport.Bound b, String text) {
        TestSupport.type(b.keyboard, text);
        waitShown(b);
    }

    /** Waits for the dictionary (it loads in the background), the lookup and the strip's animation. */
    static void waitShown(TestSupport.Bound b) {
        // Settling waits out the background load and lookup, 400 ms covers the strip's animation,
        // and the layout at 720 px gives the views a size to draw and tap.
        TestSupport.settle();
        TestSupport.idleFor(400);
        TestSupport.layout(b.inputView, 720);
    }

    static List<String> strings(List<CharSequence> list) {
        List<String> out = new ArrayList<>();
        for (CharSequence s : list)
            out.add(s.toString());
        return out;
    }

    /** What the strip draws: each word, where (its centre) and whether bold. */
    static class Drawn extends Canvas {
        final List<String> words = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();
        final List<Boolean> bold = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            words.add(text);
            xs.add(x);
            bold.add(paint.isFakeBoldText());
        }
    }

    static Drawn draw(CandidateView v) {
        Drawn d = new Drawn();
        v.draw(d);
        return d;
    }

    /** A finger on the word in the strip: down, a frame drawn, up. */
    static void tapWord(TestSupport.Bound b, String word) {
        CandidateView v = cv(b);
        Drawn d = draw(v);
        assertTrue(word + " not in " + d.words, d.words.contains(word));
        // Subtracting the scroll offset turns the drawn x into view coordinates; y is the strip's
        // vertical middle.
        float x = d.xs.get(d.words.indexOf(word)) - v.getScrollX();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        draw(v);
        // The up event shares the down time and comes 50 ms later.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        // Idling 400 ms and laying out again let the commit and the strip's update finish before
        // the caller checks them.
        TestSupport.idleFor(400);
        TestSupport.layout(b.inputView, 720);
    }
}
