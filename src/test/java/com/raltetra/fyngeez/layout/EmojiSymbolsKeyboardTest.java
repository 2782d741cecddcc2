/*
 * Drives the symbols keyboard (mode 111) inside a bound input method, tapping keys by code or by
 * position and clicking views as a user would. After every tap or click, draw() runs
 * TestSupport.idle, lays out the input view at width 720 and redraws the keyboard, so the later
 * assertions read the rows as rebuilt. The tests check that the recent row mirrors the shared
 * RecentCharStore, that the numerals page commits and the back key works, and that symbol pages
 * keep their punctuation under a vowel offset.
 */
package com.raltetra.fyngeez.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Ge'ez symbols keyboard (mode 111, SymbolsKeyboard) inside EthiopicIME, typed on as a user does. */
@RunWith(RobolectricTestRunner.class)
public class EmojiSymbolsKeyboardTest {
    private static final String SMILE = "\uD83D\uDE03";
    private TestSupport.Bound b;

    @Before
    public void bind() {
        // number row off: the recent row must stay all the same
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_number_row", false).putString("geez_layout", "1").commit();
        // The preferences are committed before binding, so the bound service starts with the
        // number row off and layout 1.
        b = TestSupport.show(TestSupport.bind(0));
    }

    private void draw() {
        TestSupport.idle();
        TestSupport.layout(b.inputView, 720);
        TestSupport.draw(b.keyboard);
    }

    /**
     * Each code is tapped and drawn on its own, so a tap that switches pages takes effect before
     * the next code is looked up.
     */
    private void tap(int... codes) {
        for (int code : codes) {
            TestSupport.tapKey(b.keyboard, code);
            draw();
        }
    }

    /**
     * Taps the key's centre point instead of its code, for keys that are found by their place in a
     * row.
     */
    private void tap(KeyboardKey k) {
        TestSupport.tap(b.keyboard, k.left + k.width / 2, k.top + k.height / 2);
        draw();
    }

    private void click(int id) {
        b.inputView.findViewById(id).performClick();
        draw();
    }

    /**
     * Reads from the keyboard shown now, so the same index gives a different row after a page
     * switch.
     */
    private KeyboardRow row(int i) {
        return b.keyboard.getKeyboard().getRows().get(i);
    }

    @Test
    public void recentRowSharesTheEmojiRecentsRecordsTapsAndOpensThePanel() {
        RecentCharStore store = RecentCharStore.getInstance(b.ime);
        for (char c = '\u1208'; c >= '\u1200'; c--)
            store.add(new EmojiItem("" + c)); // nine, the newest first: U+1200 .. U+1208
        tap(-17, -17); // the symbols keyboard is built, then kept while the letters show
        click(R.id.candidateEmoteBtn);
        RecyclerView grid = ((ViewPager) b.inputView.findViewById(R.id.emojis_pager)).getChildAt(0)
                .findViewById(R.id.emoji_recyclerview);
        grid.findViewHolderForAdapterPosition(12).itemView.performClick(); // Recent, 9, Smileys, grin, smile
        // Back on the keyboard, the smile tapped in the panel is now the newest recent, ahead of
        // the nine seeded letters.
        click(R.id.toggleKeyboard);

        tap(-17);
        KeyboardKey[] recent = row(0).keys;
        // The row holds the smile and then the letters, newest first. Slot 9 would hold the ninth
        // letter but is the emoji key, which still shows the U+1208 label.
        assertEquals(SMILE, recent[0].label);
        assertEquals("\u1200", recent[1].label);
        assertEquals("\u1208", recent[9].label); // the emoji key's slot keeps an old label
        // Tapping a recent commits its text after the smile and moves it to the front of the
        // store.
        tap(recent[1]);
        assertEquals(SMILE + "\u1200", b.text());
        assertEquals("\u1200", store.getRecent(1).get(0).getText());

        // The emoji key's slot shows child 0 of the main frame and records nothing, so U+1200
        // stays the newest recent.
        tap(recent[9]);
        assertEquals(0, ((ViewAnimator) b.inputView.findViewById(R.id.mainKeyboardFrame)).getDisplayedChild());
        assertEquals("\u1200", store.getRecent(1).get(0).getText());
    }

    @Test
    public void numeralsPageCommitsGeezNumbersAndPunctuationAndBackReturns() {
        tap(-17);
        // From the symbols keyboard the layout button opens the numerals page, whose first key is
        // U+1369.
        click(R.id.candidateLayoutBtn);
        assertEquals("\u1369", row(0).keys[0].label);
        tap(0x1369, 0x137C, 0x1361);
        assertEquals("\u1369\u137C\u1361", b.text());

        // Key code -46 returns to the symbols page, where slot 9 of the top row is key -42 again.
        // The numerals and punctuation typed before were not recorded as recents.
        tap(-46);
        assertEquals(-42, row(0).keys[9].keyCode);
        assertEquals(0, RecentCharStore.getInstance(b.ime).getRecent(9).size());
    }

    @Test
    public void symbolPagesKeepEthiopicPunctuationUnderAVowelOffsetAndFlipWithTheToggle() {
        // One recent is seeded so that the top row of the symbols page has a known first key.
        RecentCharStore.getInstance(b.ime).add(new EmojiItem("\u1200"));
        tap(-17);
        // geez_layout 1 sets a vowel offset of 5; punctuation keys stay as they are
        assertEquals("\u1362", row(1).keys[0].label);
        // The digit 7 is tapped by its char code and lands right after the two punctuation marks.
        tap(0x1362, 0x1361, '7');
        assertEquals("\u1362\u13617", b.text());
        assertEquals("\u1200", row(0).keys[0].label);
        b.keyboard.getKeyboard().setMini(true); // number row on and off again: the layout reloads
        b.keyboard.getKeyboard().setMini(false);
        // After the reload, slot 9 still holds key -42, so the recent row was rebuilt rather than
        // lost.
        assertEquals(-42, row(0).keys[9].keyCode);
        // The layout was changed directly and not through a helper, so it is redrawn before the
        // next tap.
        draw();

        // Code -1 flips to the other symbols page, whose first key is U+1369. A second -1 further
        // on flips back to the page with the recent row.
        tap(-1);
        assertEquals("\u1369", row(0).keys[0].label);
        tap('\u20AC');
        assertEquals("\u1362\u13617\u20AC", b.text());
        tap(-1);
        assertEquals("\u1200", row(0).keys[0].label);
        // Code -17 from the symbols page leaves it for a keyboard of another class.
        tap(-17);
        assertFalse(b.keyboard.getKeyboard() instanceof SymbolsKeyboard);
    }
}
