/*
 * Robolectric tests drive the input method end to end. Each test binds the IME to an EditText
 * through TestSupport, taps key codes or clicks candidate-bar buttons, then checks the editor
 * text, the switcher's layout name or mode, started intents, toasts, vibration or sounds.
 * Preferences written before open() shape how the IME starts. refocus() runs the finish and start
 * cycle again so that a changed input type, IME options or content listener reaches the IME. A
 * shadowed AudioManager records sound effects into a static list.
 */
package com.raltetra.fyngeez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.emoji.rv.temp.Gif;
import com.raltetra.fyngeez.listener.EmojiActionListener;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The jobs of the input method, each through EthiopicIME bound to an EditText. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImeJobsTest.SoundShadow.class)
public class ImeJobsTest {

    /** Records the key sounds the IME plays. */
    @Implements(AudioManager.class)
    public static class SoundShadow extends ShadowAudioManager {
        /**
         * The list is static and shared by every test in the class, so a test that counts sounds
         * must clear it first.
         */
        static final List<Integer> played = new ArrayList<>();

        /**
         * This replaces the shadow's method, so each effect the IME plays is recorded here and not
         * played.
         */
        @Implementation
        protected void playSoundEffect(int effect, float volume) {
            played.add(effect);
        }
    }

    /**
     * These are the default preferences of the Robolectric application. The tests write them
     * before opening the IME to change how it starts.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The IME shown on an editor of the type. */
    static TestSupport.Bound open(int inputType) {
        return TestSupport.bind(inputType);
    }

    /** The editor gets another inputType and gains focus again. */
    static void refocus(TestSupport.Bound b, int inputType, String privateOptions) {
        // The old input view and session are finished before the editor changes, so the next start
        // sees only the new settings.
        b.ime.onFinishInputView(true);
        b.ime.onFinishInput();
        b.edit.setInputType(inputType);
        b.edit.setPrivateImeOptions(privateOptions);
        // A fresh EditorInfo is filled by onCreateInputConnection from the editor's current type
        // and options.
        b.info = new EditorInfo();
        b.connection = b.edit.onCreateInputConnection(b.info);
        // The package name is set before startInput hands the info to the IME.
        b.info.packageName = b.activity.getPackageName();
        TestSupport.startInput(b);
    }

    static void tap(TestSupport.Bound b, int... codes) {
        for (int code : codes)
            TestSupport.tapKey(b.keyboard, code);
    }

    static String layout(TestSupport.Bound b) {
        return b.ime.keyboardSwitcher.getLayoutName();
    }

    static int mode(TestSupport.Bound b) {
        return b.ime.keyboardSwitcher.getKeyboardMode();
    }

    @Test
    public void appStartsAndFetchesTheOtherAppsListFromTheSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FynGeezApp);
        // The skin thumbnail directory has to exist once the application has started.
        assertTrue(FynGeezApp.skinThumbsDir.isDirectory());

        // A local HTTP server answers /apps.xml with an empty apps element.
        HttpServer server = TestSupport.serve(Collections.singletonMap("/apps.xml", "<apps/>".getBytes()));
        try {
            // The URL is stored before onCreate runs, and the assertion below checks that onCreate
            // copies it into GeezUiUtils.siteUrl.
            prefs().edit().putString("server_url", TestSupport.baseUrl(server)).commit();
            app.onCreate();
            assertEquals(TestSupport.baseUrl(server), GeezUiUtils.siteUrl);
            File list = new File(app.getFilesDir(), "apps.xml");
            // The fetch finishes off the test thread, so the loop polls for the file up to 200
            // times at 50 ms, about 10 seconds, running pending main-looper work on each pass.
            for (int i = 0; i < 200 && !list.exists(); i++) {
                Thread.sleep(50);
                System.gc();
                TestSupport.idle();
            }
            assertTrue(list.exists());
        } finally {
            // The server is stopped with no delay even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imeShowsTheKeyboardAndCandidateBarForATextField() {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // The candidate bar is found inside the IME's input view.
        assertTrue(b.inputView.findViewById(R.id.candidates) instanceof CandidateView);
        assertNotNull(b.keyboard);
        assertEquals(110, mode(b));
        assertEquals("qwerty", layout(b));
    }

    @Test
    public void latinLettersDigitsAndSymbolsAreTyped() {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        tap(b, 'h', 'i', '1');
        assertEquals("hi1", b.text());
        // Code -17 is expected to switch to the "symboles" layout, where '@' is typed onto the
        // existing text.
        tap(b, -17);
        assertEquals("symboles", layout(b));
        tap(b, '@');
        assertEquals("hi1@", b.text());
    }

    @Test
    public void spaceCommitsAndDoubleSpaceAndEnterWork() {
        // With double space enabled, the two spaces after "hi" are expected to turn into ". ". The
        // multi-line flag lets code 10 insert a newline.
        prefs().edit().putBoolean("doublespace_enabled", true).commit();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        tap(b, 'h', 'i', ' ', ' ');
        assertEquals("hi. ", b.text());
        tap(b, 'o', 'k', 10);
        assertEquals("hi. ok\n", b.text());
    }

    @Test
    public void enterInAShortMessageFieldWhoseActionIsSendGivesALineBreak() {
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        TestSupport.Bound b = open(type);
        // The IME options are changed after binding, so refocus is needed before the IME sees the
        // send action. Enter is still expected to insert a line break.
        b.edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        refocus(b, type, null);
        tap(b, 'h', 'i', 10, 'o');
        assertEquals("hi\no", b.text());
    }

    @Test
    public void backspaceDeletesTheCharBeforeTheCursor() {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // Code -5 removes one character: "hi" becomes "h". Then "i " and two more deletes come
        // back to "h", and the next letter is appended at the end.
        tap(b, 'h', 'i', -5);
        assertEquals("h", b.text());
        tap(b, 'i', ' ', -5, -5);
        assertEquals("h", b.text());
        tap(b, 'o');
        assertEquals("ho", b.text());
    }

    @Test
    public void shiftAndAutoCapitalisation() throws Exception {
        // With sentence capitalisation the shift is expected on at the empty start and off after
        // the first capital. After code -1 and 'A' it is expected off again.
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        awaitShift(b, true);
        tap(b, 'H');
        awaitShift(b, false);
        tap(b, 'i', -1, 'A');
        assertEquals("HiA", b.text());
        awaitShift(b, false);
    }

    /** Auto-caps reads the editor on a worker and sets the shift on the main thread. */
    static void awaitShift(TestSupport.Bound b, boolean shifted) {
        // The shift is set asynchronously, so queued background and main-thread work must run
        // before isShifted is read.
        TestSupport.settle();
        assertEquals(shifted, b.keyboard.isShifted());
    }

    @Test
    public void globeKeyAndSpaceSwipeSwitchLanguageAndEditorCanForceOne() {
        // With English listed first, the keyboard opens on qwerty. The space swipe is exercised
        // with distinct multitouch reported as present.
        prefs().edit().putString("selected_languages", "en,ti,").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        assertEquals("qwerty", layout(b));
        // Code -6 moves to the next selected language, and the choice is saved as input_language.
        tap(b, -6);
        assertEquals("geez", layout(b));
        assertEquals("ti", prefs().getString("input_language", null));
        swipeSpace(b, -1);
        assertEquals("qwerty", layout(b));
        swipeSpace(b, 1);
        assertEquals("geez", layout(b));

        // This private IME option is expected to bring qwerty back even though "ti" was the last
        // language chosen.
        refocus(b, InputType.TYPE_CLASS_TEXT, "com.raltetra.fyngez.imetype.english");
        assertEquals("qwerty", layout(b));
    }

    static void swipeSpace(TestSupport.Bound b, int direction) {
        KeyboardKey space = TestSupport.findKey(b.keyboard, ' ');
        // The touch starts at the centre of the space key.
        float x = space.left + space.width / 2, y = space.top + space.height / 2;
        long t = SystemClock.uptimeMillis();
        b.keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 12 px and 10 ms apart, end 120 px away at 120 ms. A direction of -1 swipes
        // left and +1 swipes right.
        for (int i = 1; i <= 10; i++)
            b.keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 12 * i, y, 0));
        b.keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + direction * 120, y, 0));
        TestSupport.settle();
    }

    @Test
    public void symbolsKeyGoesToSymbolsAndBack() {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // Code -17 is expected to toggle the mode between 111 and 110.
        tap(b, -17);
        assertEquals(111, mode(b));
        tap(b, -17);
        assertEquals(110, mode(b));
    }

    @Test
    public void emailFieldSwitchesToLatinWithSuffixesAndBackAfterwards() {
        // With "ti" first, the keyboard opens on geez. An email field is expected to switch to
        // qwerty and offer domain suffixes, and a plain field is expected to return to geez.
        prefs().edit().putString("selected_languages", "ti,en").commit();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        assertEquals("geez", layout(b));
        refocus(b, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        // Running 200 ms of delayed main-looper work lets the switch and the suggestion list
        // complete.
        TestSupport.idleFor(200);
        assertEquals("qwerty", layout(b));
        CandidateView candidates = b.inputView.findViewById(R.id.candidates);
        assertTrue(candidates.getSuggestions().contains("@gmail.com"));
        refocus(b, InputType.TYPE_CLASS_TEXT, null);
        assertEquals("geez", layout(b));
    }

    @Test
    public void candidateMenuButtonsOpenSettingsAndThemes() {
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        b.inputView.findViewById(R.id.candidateSettingsBtn).performClick();
        // Each click starts one activity, and getNextStartedActivity returns them in order: first
        // the help screen on its settings tab, then ThemeActivity.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FynGeezHelp.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.id.action_settings, settings.getIntExtra(FynGeezHelp.EXTRA_ACTIVE_TAB, 0));
        b.inputView.findViewById(R.id.candidateThemeBtn).performClick();
        Intent themes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), themes.getComponent().getClassName());
    }

    @Test
    public void micButtonSwitchesToTheVoiceInputMethodWhenOneIsEnabled() {
        List<Object[]> switched = new ArrayList<>();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // The IME's privileged operations are routed to a proxy. It records the arguments of each
        // setInputMethodAndSubtype call and completes the AndroidFuture passed as the third
        // argument, so a caller waiting on it can return.
        InputMethodPrivilegedOperations ops = ReflectionHelpers.getField(b.ime, "mPrivOps");
        ops.set((IInputMethodPrivilegedOperations) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInputMethodPrivilegedOperations.class}, (p, m, args) -> {
                    if (m.getName().equals("setInputMethodAndSubtype")) {
                        switched.add(args);
                        ((AndroidFuture<?>) args[2]).complete(null);
                    }
                    return null;
                }));
        b.inputView.findViewById(R.id.candidateMicBtn).performClick();
        // No voice IME is enabled yet, so no switch is expected.
        assertTrue(switched.isEmpty());

        enableVoiceIme();
        // A password field is expected to get no switch even with a voice IME enabled.
        refocus(b, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null);
        b.inputView.findViewById(R.id.candidateMicBtn).performClick();
        assertTrue(switched.isEmpty());
        refocus(b, InputType.TYPE_CLASS_TEXT, null);
        b.inputView.findViewById(R.id.candidateMicBtn).performClick();
        // A plain text field is expected to switch exactly once, to the voice IME's id in
        // package/.Class short form.
        assertEquals(1, switched.size());
        assertEquals("com.example.voice/.VoiceIme", switched.get(0)[0]);
    }

    static void enableVoiceIme() {
        // This builds one InputMethodInfo with a voice-mode subtype and makes it the only enabled
        // input method in the shadowed InputMethodManager.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.voice";
        ri.serviceInfo.name = "com.example.voice.VoiceIme";
        ri.serviceInfo.applicationInfo = new ApplicationInfo();
        ri.serviceInfo.applicationInfo.packageName = "com.example.voice";
        InputMethodSubtype voice = new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeMode("voice").setSubtypeLocale("en_US").build();
        InputMethodInfo info = new InputMethodInfo(ri, false, null, Collections.singletonList(voice), 0, false);
        shadowOf((InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
    }

    @Test
    public void gifPickIsCommittedToAnEditorThatTakesImagesOnly() {
        List<Uri> received = new ArrayList<>();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        // The emoji panel's pick listener is reached by reflection. While the editor accepts no
        // images, a pick is expected to show the "NOT SUPPORTED" toast.
        EmojiActionListener pick = ReflectionHelpers.getField(
                ReflectionHelpers.getField(b.ime.keyboardSwitcher, "emojiPanel"), "listener");
        pick.onGifSelected(new Gif("content://gifs/1.gif", "https://gifs.example/1"));
        assertEquals("NOT SUPPORTED", ShadowToast.getTextOfLatestToast());

        b.edit.setOnReceiveContentListener(new String[] {"image/gif"}, (v, payload) -> {
            received.add(payload.getClip().getItemAt(0).getUri());
            return null;
        });
        // Refocus rebuilds the EditorInfo after the GIF listener is set, and the next pick is
        // expected to deliver exactly its content URI.
        refocus(b, InputType.TYPE_CLASS_TEXT, null);
        pick.onGifSelected(new Gif("content://gifs/1.gif", "https://gifs.example/1"));
        assertEquals(Collections.singletonList(Uri.parse("content://gifs/1.gif")), received);
    }

    @Test
    public void keyPressVibratesAndClicksUnlessTheRingerIsSilent() {
        // The vibration intensity of 30 is expected to come back as a 30 ms vibration.
        prefs().edit().putBoolean("vibrate_on", true).putInt("vibration_intensity", 30)
                .putBoolean("sound_on", true).commit();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A sticky broadcast is still delivered to a receiver registered after it is sent, as when
        // the IME opens below.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // The static list is cleared so that only this test's sounds are counted.
        SoundShadow.played.clear();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        tap(b, 'a');
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        assertEquals(Collections.singletonList(AudioManager.FX_KEYPRESS_STANDARD), SoundShadow.played);

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The IME is already registered, so a normal broadcast is enough. Idling delivers it
        // before the next tap.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        TestSupport.idle();
        tap(b, 'b');
        // With the ringer silent, the second tap is expected to add no sound, so the count stays
        // at 1.
        assertEquals(1, SoundShadow.played.size());
    }

    @Test
    public void changedGeezLayoutPreferenceReachesTheRunningKeyboard() {
        prefs().edit().putString("selected_languages", "ti").commit();
        TestSupport.Bound b = open(InputType.TYPE_CLASS_TEXT);
        assertEquals("geez", layout(b));
        // Without any refocus, committing this value is expected to change the running keyboard to
        // Geez_Qwerty at once.
        prefs().edit().putString("geez_layout", "2").commit();
        assertEquals("Geez_Qwerty", layout(b));
    }
}
