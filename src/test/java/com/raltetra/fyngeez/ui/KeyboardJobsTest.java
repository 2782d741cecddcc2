/*
 * Robolectric tests that bind EthiopicIME, show its input view in a window, and drive the keyboard
 * view with dispatched MotionEvents. They then check the committed text, the keyboard mode and key
 * labels, the preview and popup views, and the saved preferences. The language is chosen by
 * writing selected_languages before each bind, and some tests change geez_layout or the size key
 * while the keyboard is up to see it follow. down and up touch a key's centre. placer finds the
 * DrawingPreviewPlacerView that the window content holds, the layer where key previews and mini
 * keyboards are attached, and shownChild searches that layer for a visible view of a given type.
 */
package com.raltetra.fyngeez.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.CandidateView;
import com.raltetra.fyngeez.PreviewView;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.layout.GeezKeyboard;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.raltetra.fyngeez.utils.KeyPreviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/**
 * The keyboard jobs, each driven through EthiopicIME's own keyboard view with touch events. The
 * input view is hosted in a shown window, so the preview layer and the popups are attached as on a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static TestSupport.Bound show(String languages, int inputType) {
        // commit writes synchronously, so the language is saved before bind reads it.
        prefs().edit().putString("selected_languages", languages).commit();
        return TestSupport.show(TestSupport.bind(inputType));
    }

    private static void touch(View v, int action, float x, float y, long down) {
        // The gesture's down time is passed in while the event time is the current uptime, so the
        // later events of a gesture can share the down time of its ACTION_DOWN; the meta state is
        // 0.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static KeyboardKey down(KeyboardViewBase kv, int code) {
        KeyboardKey k = TestSupport.findKey(kv, code);
        // Touches the key's centre, which lies inside the key whatever the allowance for nearby
        // keys.
        touch(kv, MotionEvent.ACTION_DOWN, k.left + k.width / 2, k.top + k.height / 2, SystemClock.uptimeMillis());
        return k;
    }

    private static void up(KeyboardViewBase kv, KeyboardKey k) {
        touch(kv, MotionEvent.ACTION_UP, k.left + k.width / 2, k.top + k.height / 2, SystemClock.uptimeMillis());
        // Idling runs the work the keyboard posted on release, such as committing the key.
        TestSupport.idle();
    }

    private static ViewGroup placer(KeyboardViewBase kv) {
        ViewGroup content = kv.getRootView().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof DrawingPreviewPlacerView)
                return (ViewGroup) content.getChildAt(i);
        }
        // Fails the test when the window holds no preview layer, since no preview or popup could
        // be checked.
        throw new AssertionError("no preview placer");
    }

    private static <T extends View> T shownChild(KeyboardViewBase kv, Class<T> type) {
        ViewGroup p = placer(kv);
        for (int i = 0; i < p.getChildCount(); i++) {
            if (type.isInstance(p.getChildAt(i)) && p.getChildAt(i).isShown())
                return type.cast(p.getChildAt(i));
        }
        // Returns null when no child of the type is visible, which callers treat as the popup or
        // preview not being shown.
        return null;
    }

    /**
     * Joins the labels of the first count keys of a row; it throws if the row has fewer keys.
     */
    private static String labels(KeyboardRow row, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append(row.keys[i].label);
        return sb.toString();
    }

    @Test
    public void geezFamilyKeyboardTypesAndReplacesByOrder() {
        TestSupport.Bound b = show("am", InputType.TYPE_CLASS_TEXT);
        assertEquals(602, b.keyboard.getKeyboard().getKeyboardMode());
        TestSupport.tapKey(b.keyboard, 'ለ');
        assertEquals("ለ", b.text());
        // After ለ is typed, the first row's first seven keys show its forms in order, so tapping ሉ
        // replaces the letter instead of adding one: the text is "ሉ", not "ለሉ".
        assertEquals("ለሉሊላሌልሎ", labels(b.keyboard.getKeyboard().getRow(0), 7));
        TestSupport.tapKey(b.keyboard, 'ሉ');
        assertEquals("ሉ", b.text());

        // The shown keyboard follows a geez_layout change right after the commit, without starting
        // input again.
        prefs().edit().putString("geez_layout", "1").commit();
        assertEquals("ህ", b.keyboard.getKeyboard().getRow(1).keys[0].label);
    }

    @Test
    public void geezQwertyTypesConsonantThenVowelAndSwapsRows() {
        // Both layout values lead to the same keyboard mode and the same behaviour, so each one is
        // bound and checked in turn.
        for (String variant : new String[]{"2", "4"}) {
            prefs().edit().putString("geez_layout", variant).commit();
            TestSupport.Bound b = show("am", InputType.TYPE_CLASS_TEXT);
            assertEquals(603, b.keyboard.getKeyboard().getKeyboardMode());
            TestSupport.tapKey(b.keyboard, 'ለ');
            // Here a consonant followed by a vowel form yields a single letter: ለ then ሉ leaves
            // "ሉ".
            TestSupport.tapKey(b.keyboard, 'ሉ');
            assertEquals("ሉ", b.text());
            String row = labels(b.keyboard.getKeyboard().getRow(0), 2);
            // Key code -28 swaps rows, checked by comparing the first two labels of row 0 before
            // and after the tap.
            TestSupport.tapKey(b.keyboard, -28);
            assertNotEquals(row, labels(b.keyboard.getKeyboard().getRow(0), 2));
        }
    }

    @Test
    public void symbolsKeyboardTypesItsPages() {
        TestSupport.Bound b = show("am", InputType.TYPE_CLASS_TEXT);
        // Key code -17 switches to the symbols keyboard.
        TestSupport.tapKey(b.keyboard, -17);
        assertEquals(400, b.keyboard.getKeyboard().getKeyboardMode());
        TestSupport.tapKey(b.keyboard, '፡');
        TestSupport.tapKey(b.keyboard, '!');
        TestSupport.tapKey(b.keyboard, -1);
        // The first key of row 1 on the new page is read rather than named, so the test holds
        // whatever that page's contents are.
        KeyboardKey text = b.keyboard.getKeyboard().getRow(1).keys[0];
        TestSupport.tapKey(b.keyboard, text.getCode());
        b.inputView.findViewById(R.id.candidateLayoutBtn).performClick();
        TestSupport.tapKey(b.keyboard, '፩');
        // Each page's key is appended in order, so every switch kept the earlier text.
        assertEquals("፡!" + text.label + "፩", b.text());
    }

    @Test
    public void eachLayoutTypesItsLetters() {
        // On a phone field the English keyboard offers '-', so the input type chooses the layout
        // along with the language.
        assertEquals("-", typed("en", InputType.TYPE_CLASS_PHONE, '-'));
        assertEquals("q", typed("en", InputType.TYPE_CLASS_TEXT, 'q'));
        assertEquals("'", typed("om", InputType.TYPE_CLASS_TEXT, '\''));
        assertEquals("å", typed("nb", InputType.TYPE_CLASS_TEXT, 'å'));
        assertEquals("ض", typed("ar", InputType.TYPE_CLASS_TEXT, 'ض'));
        assertEquals("ש", typed("iw", InputType.TYPE_CLASS_TEXT, 'ש'));
    }

    private static String typed(String language, int inputType, char key) {
        TestSupport.Bound b = show(language, inputType);
        TestSupport.tapKey(b.keyboard, key);
        return b.text();
    }

    @Test
    public void shiftAndCapsLockChangeLabelsAndIcon() throws InterruptedException {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // The shift key object is kept across taps; its iconResId shows the shift state.
        KeyboardKey shift = b.keyboard.getKeyboard().getShiftKey();
        TestSupport.tapKey(b.keyboard, -1);
        assertEquals("Q", TestSupport.findKey(b.keyboard, 'Q').label);
        assertEquals(R.drawable.sym_keyboard_shift_on, shift.iconResId);
        // A single shift lasts for one letter: 'Q' is uppercase and the next tap gives a lowercase
        // 'w', with the icon back to plain shift.
        TestSupport.tapKey(b.keyboard, 'Q');
        TestSupport.tapKey(b.keyboard, 'w');
        assertEquals(R.drawable.sym_keyboard_shift, shift.iconResId);
        Thread.sleep(450); // the IME times the double tap on the wall clock
        // Two quick shift taps lock caps, so both 'E' and 'R' come out uppercase.
        TestSupport.tapKey(b.keyboard, -1);
        TestSupport.tapKey(b.keyboard, -1);
        TestSupport.tapKey(b.keyboard, 'E');
        TestSupport.tapKey(b.keyboard, 'R');
        assertEquals("QwER", b.text());
        TestSupport.tapKey(b.keyboard, -1); // a tap in caps lock turns it off
        TestSupport.tapKey(b.keyboard, 't');
        assertEquals("QwERt", b.text());
    }

    @Test
    public void longPressOpensMiniKeyboardAndSlideTypesItsKey() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // The key is held without lifting, and 1000 ms of idling lets the long-press timer open
        // the mini keyboard.
        down(b.keyboard, 'e');
        TestSupport.idleFor(1000);
        MiniKeyboardView mini = shownChild(b.keyboard, MiniKeyboardView.class);
        assertNotNull(mini);
        KeyboardKey target = null;
        for (KeyboardKey k : mini.getMiniKeyboard().getKeys())
            if ("é".equals(k.label))
                target = k;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mini.getLayoutParams();
        int[] at = new int[2];
        b.keyboard.getLocationInWindow(at);
        // The mini key's centre is given in mini-keyboard coordinates; adding the popup's margins
        // places it in the preview layer and subtracting the keyboard's window position places it
        // in keyboard-view coordinates, and y also gets rowHeight / 1.3 added.
        float x = target.left + target.width / 2 + lp.leftMargin - at[0];
        float y = target.top + target.height / 2 + lp.topMargin - at[1] + b.keyboard.rowHeight / 1.3f;
        // The move and lift go to the keyboard view, not the popup: the slide continues the same
        // gesture that opened the mini keyboard.
        touch(b.keyboard, MotionEvent.ACTION_MOVE, x, y, SystemClock.uptimeMillis());
        touch(b.keyboard, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis());
        TestSupport.idle();
        assertEquals("é", b.text());
        assertFalse(mini.isShown());
    }

    @Test
    public void deleteRepeatsWhileHeldAndKeysShowPreview() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // The preview for a held key shows its label before release.
        KeyboardKey e = down(b.keyboard, 'e');
        PreviewView preview = shownChild(b.keyboard, PreviewView.class);
        assertEquals("e", String.valueOf(preview.getText()));
        up(b.keyboard, e);
        TestSupport.type(b.keyboard, "abc");
        KeyboardKey del = down(b.keyboard, -5);
        // Delete is held for 1000 ms so it repeats; all four letters ("e" and then "abc") are
        // removed, where a single press would remove only one.
        TestSupport.idleFor(1000);
        up(b.keyboard, del);
        assertEquals("", b.text());
    }

    @Test
    public void previewPoolGivesEachPressedKeyItsOwnView() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // A separate manager on the same preview layer, so its pool can be tested apart from the
        // keyboard's own.
        KeyPreviewManager previews = new KeyPreviewManager(b.keyboard.getContext(), (DrawingPreviewPlacerView) placer(b.keyboard));
        previews.setCompactMode(true); // two views, as on a distinct multi-touch screen
        KeyboardKey e = TestSupport.findKey(b.keyboard, 'e');
        PreviewView forE = previews.obtainPreview(e, false);
        // Dismissing for a key other than 'e' leaves 'e''s view in use, so the next key gets a
        // different view.
        previews.dismissKeyPreviewDelayed(false, TestSupport.findKey(b.keyboard, '\n')); // enter has no preview
        TestSupport.idleFor(100);
        assertNotSame(forE, previews.obtainPreview(TestSupport.findKey(b.keyboard, 'r'), false));
        // After recycling, every view is free again; obtaining 't' and then 'e' still gives two
        // separate views.
        previews.recycleAll();
        PreviewView forT = previews.obtainPreview(TestSupport.findKey(b.keyboard, 't'), false);
        assertNotSame(forT, previews.obtainPreview(e, false));
    }

    @Test
    public void layoutPickersSaveTheChosenVariant() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // The layout button on the English keyboard shows the variant picker as a keyboard.
        b.inputView.findViewById(R.id.candidateLayoutBtn).performClick();
        assertEquals(429451, b.keyboard.getKeyboard().getKeyboardMode());
        // Choosing variant 1 asks for confirmation, and only the dialog's positive button saves
        // it.
        TestSupport.tapKey(b.keyboard, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, prefs().getInt("qwerty_layout_variant", 0));
        // Variant 1 is checked by its labels: row 1 begins "abc".
        assertEquals("abc", labels(b.keyboard.getKeyboard().getRow(1), 3));

        b = show("am", InputType.TYPE_CLASS_TEXT);
        b.inputView.findViewById(R.id.candidateLayoutBtn).performClick();
        TestSupport.tapKey(b.keyboard, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("2", prefs().getString("geez_layout", null));
        assertEquals(603, b.keyboard.getKeyboard().getKeyboardMode());
        b.inputView.findViewById(R.id.candidateLayoutBtn).performClick();
        // Choosing variant 0 saves and switches at once, with no dialog to confirm.
        TestSupport.tapKey(b.keyboard, 0);
        assertEquals("0", prefs().getString("geez_layout", null));
        assertEquals(602, b.keyboard.getKeyboard().getKeyboardMode());
        b.inputView.findViewById(R.id.candidateLayoutBtn).performClick();
        // Going back to variant 2 asks for confirmation again.
        TestSupport.tapKey(b.keyboard, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(603, b.keyboard.getKeyboard().getKeyboardMode());
    }

    @Test
    public void moreSuggestionsPopupCommitsTheTappedWord() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        CandidateView candidates = b.inputView.findViewById(R.id.candidates);
        TestSupport.tapKey(b.keyboard, 'h');
        TestSupport.tapKey(b.keyboard, 'e');
        // Suggestions arrive asynchronously, so the test polls up to 100 times, 100 ms apart,
        // until "help" is offered.
        for (int i = 0; i < 100 && !candidates.getSuggestions().contains("help"); i++) {
            TestSupport.idleFor(100);
            TestSupport.settle();
        }
        b.inputView.findViewById(R.id.more_suggestions_btn).performClick();
        TestSupport.idleFor(100); // a frame lays the popup out
        MiniKeyboardView mini = shownChild(b.keyboard, MiniKeyboardView.class);
        KeyboardKey help = null;
        for (KeyboardKey k : mini.getMiniKeyboard().getKeys())
            if ("help".equals(k.label))
                help = k;
        // Down and up share one time, so the touch is a quick tap on the popup's key.
        long t = SystemClock.uptimeMillis();
        touch(mini, MotionEvent.ACTION_DOWN, help.left + help.width / 2, help.top + help.height / 2, t);
        touch(mini, MotionEvent.ACTION_UP, help.left + help.width / 2, help.top + help.height / 2, t);
        TestSupport.settle();
        TestSupport.tapKey(b.keyboard, 'x'); // the next word starts afresh
        // The committed suggestion is followed by a space, so 'x' starts a new word.
        assertEquals("help x", b.text());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinAndSizeShapeTheKeyboardAndItsPreview() {
        TestSupport.Bound b = show("en", InputType.TYPE_CLASS_TEXT);
        // A skin with an opaque green background mask and no stripe colour, so the top-left pixel
        // of the drawing shows the background alone.
        Skin skin = new Skin();
        skin.backgroundMask = 0xff00ff00;
        skin.stripeColor = 0;
        b.keyboard.setSkin(skin);
        // Native graphics mode draws real pixels, so getPixel reads what the view actually drew.
        Bitmap bmp = Bitmap.createBitmap(b.keyboard.getWidth(), b.keyboard.getHeight(), Bitmap.Config.ARGB_8888);
        b.keyboard.draw(new Canvas(bmp));
        assertEquals(0xff00ff00, bmp.getPixel(0, 0));

        int height = b.keyboard.getHeight();
        // A larger size value makes onStartInputView lay the keyboard out taller.
        prefs().edit().putInt("keyboard_size_20.6.0", 80).commit();
        b.ime.onStartInputView(b.info, true);
        TestSupport.idle();
        assertTrue(b.keyboard.getHeight() > height);

        ResizableKeyboardView preview = new ResizableKeyboardView(RuntimeEnvironment.getApplication());
        // The preview view is never attached, so its layout parameters set the size that
        // renderSkinBitmap measures it at: 480 pixels high.
        preview.setLayoutParams(new ViewGroup.LayoutParams(720, 480));
        preview.setKeyBoard(new GeezKeyboard("am", false));
        preview.setSkin(skin);
        Bitmap shot = GeezUiUtils.renderSkinBitmap(preview, skin);
        assertEquals(480, preview.getMeasuredHeight());
        assertEquals(0xff00ff00, shot.getPixel(0, 0));
    }
}
