/*
 * Robolectric tests that bind EthiopicIME, show its input view, open the emoji panel from the
 * candidate bar and use it by clicks alone. They check the text committed to the editor, the
 * recent list and its survival across a new service, category tab scrolling and the skin's
 * colours. Each click runs due work and then lays the input view out at 720 px wide, so
 * RecyclerView holders exist for the cells being read. The standard page is told apart from the
 * art page by whether its scrollView2 is visible.
 */
package com.raltetra.fyngeez.emoji.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fs.tigrigna.keyboard.R;
import com.google.android.material.tabs.TabLayout;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.TestSupport;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.emojidata.model.EmojiArtItems;
import com.raltetra.fyngeez.emojidata.model.EmojiCategoryIndex;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The emoji panel inside EthiopicIME, opened and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {
    private static final String GRIN = "\uD83D\uDE00", SMILE = "\uD83D\uDE03";
    private TestSupport.Bound b;

    @Before
    public void bind() {
        // Each test starts with the service bound and its input view shown.
        b = TestSupport.show(TestSupport.bind(0));
    }

    private <T extends View> T find(int id) {
        return b.inputView.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        // Running due work and laying out again after each click lets views shown by the click get
        // sizes and bound holders.
        TestSupport.idle();
        TestSupport.layout(b.inputView, 720);
    }

    /** The candidate bar's emoji button; returns the standard page's grid. */
    private RecyclerView openPanel() {
        click(R.id.candidateEmoteBtn);
        return grid(0);
    }

    private RecyclerView grid(int page) {
        ViewPager pager = find(R.id.emojis_pager);
        // The pager's child order needn't match page order, so pages are found by content: page 0
        // is the panel with scrollView2 visible, and any other number matches the first panel
        // without it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View panel = pager.getChildAt(i);
            boolean standard = panel.findViewById(R.id.scrollView2).getVisibility() == View.VISIBLE;
            if (standard == (page == 0))
                return panel.findViewById(R.id.emoji_recyclerview);
        }
        throw new AssertionError("no page " + page);
    }

    private static TextView cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.emoji_icon);
    }

    private void tap(RecyclerView grid, int position) {
        cell(grid, position).performClick();
        TestSupport.idle();
    }

    @Test
    public void emojiButtonShowsPanelInPlaceOfKeyboardAndItsBottomBarActs() {
        // The panel must take the keyboard's exact height; in mainKeyboardFrame, child 0 is the
        // panel and child 1 is the keyboard.
        int height = find(R.id.input_view).getHeight();
        openPanel();
        assertEquals(0, ((ViewAnimator) find(R.id.mainKeyboardFrame)).getDisplayedChild());
        assertEquals(height, find(R.id.emoji_vw).getLayoutParams().height);

        final int[] action = {-1};
        b.edit.setOnEditorActionListener((v, id, event) -> {
            action[0] = id;
            return true;
        });
        // Two spaces and then a backspace leave a single space.
        click(R.id.emojis_space);
        click(R.id.emojis_space);
        click(R.id.emojis_backspace);
        assertEquals(" ", b.text());
        click(R.id.emojis_enter);
        assertNotEquals(-1, action[0]); // the editor got its enter

        click(R.id.toggleKeyboard);
        assertEquals(1, ((ViewAnimator) find(R.id.mainKeyboardFrame)).getDisplayedChild());
    }

    @Test
    public void pickedEmojiIsCommittedAndListedNewestFirstAfterReopeningAndRestart() throws Exception {
        RecyclerView grid = openPanel();
        // 0 "  Recent", 1 "  Smileys", 2 grin, 3 smile
        tap(grid, 3);
        // The later tap comes first in the recents, so after reopening grin sits at position 1 and
        // smile at position 2, straight after the header.
        tap(grid, 2);
        assertEquals(SMILE + GRIN, b.text());

        click(R.id.toggleKeyboard);
        grid = openPanel();
        assertEquals(GRIN, cell(grid, 1).getText().toString());
        assertEquals(SMILE, cell(grid, 2).getText().toString());

        // a new service in a new process: the store is read back from storage
        b.ime.onDestroy();
        // Clearing the store's static instance by reflection forces the new service to read the
        // recents back from storage.
        Field instance = RecentCharStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        b.ime = Robolectric.setupService(EthiopicIME.class);
        TestSupport.startInput(b);
        TestSupport.show(b);
        grid = openPanel();
        assertEquals(GRIN, cell(grid, 1).getText().toString());
        assertEquals(SMILE, cell(grid, 2).getText().toString());
        // The Smileys header follows straight after the two recents.
        assertEquals("  Smileys", cell(grid, 3).getText().toString());
    }

    @Test
    public void tabStripOpensArtPageWhoseItemsCommitTheirWholeText() {
        openPanel();
        TabLayout tabs = find(R.id.tabStrip);
        assertEquals(2, tabs.getTabCount());
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        TestSupport.idle();
        TestSupport.layout(b.inputView, 720);
        assertEquals(1, ((ViewPager) find(R.id.emojis_pager)).getCurrentItem());

        String art = EmojiArtItems.emojis.iterator().next().getText();
        tap(grid(1), 0);
        assertEquals(art, b.text());
        // Art items commit their text but are not added to the recents.
        assertTrue(RecentCharStore.getInstance(b.ime).getRecent(30).isEmpty());
    }

    @Test
    public void categoryTabScrollsToItsHeaderBelowTheRecents() {
        // Two recents added before opening mean the grid starts with a header followed by two
        // items.
        RecentCharStore.getInstance(b.ime).add(new EmojiItem(GRIN));
        RecentCharStore.getInstance(b.ime).add(new EmojiItem("\u1200"));
        RecyclerView grid = openPanel();
        int recentCount = 3; // header and two recents
        LinearLayout tabs = ((View) grid.getParent()).findViewById(R.id.vertical_tab_ll);
        // a tab and its divider each
        assertEquals(2 * EmojiCategoryIndex.categoryStarts.length, tabs.getChildCount());
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();

        // Index 3 is the Animals category: its header sits at its category start plus the 3 recent
        // rows, so a start of 100 gives position 103, and its tab shows the first emoji after that
        // header.
        int animals = 3;
        TextView tab = (TextView) tabs.getChildAt(2 * animals);
        int header = EmojiCategoryIndex.categoryStarts[animals] + recentCount;
        assertEquals(EmojiCategoryIndex.emojis.get(EmojiCategoryIndex.categoryStarts[animals] + 1).getText(),
                tab.getText().toString());
        tab.performClick();
        TestSupport.layout(b.inputView, 720);
        assertEquals(header, lm.findFirstVisibleItemPosition());
        assertEquals("  Animals", cell(grid, header).getText().toString());
        // Headers span the whole grid row.
        assertEquals(lm.getSpanCount(), lm.getSpanSizeLookup().getSpanSize(header));

        // The first tab scrolls back to position 0.
        tabs.getChildAt(0).performClick();
        TestSupport.layout(b.inputView, 720);
        assertEquals(0, lm.findFirstVisibleItemPosition());
    }

    @Test
    public void panelTakesTheSkinsColours() {
        Skin before = FynGeezApp.getInstance().getCurrentSkin();
        Skin skin = null;
        // Keeps the last skin whose candidate and key text colours both differ from the current
        // skin's, so each colour check below tells the two skins apart.
        for (Skin s : SkinManager.getInstance(b.ime).getSkins(0))
            if (s.candidateOtherColor != before.candidateOtherColor && s.normalKeyTextColor != before.normalKeyTextColor)
                skin = s;
        // commit writes at once, so the panel sees the new theme when it opens.
        PreferenceManager.getDefaultSharedPreferences(b.ime).edit().putString("selected_theme", skin.gid()).commit();
        TestSupport.idle();

        RecyclerView grid = openPanel();
        TabLayout tabs = find(R.id.tabStrip);
        assertEquals(skin.candidateOtherColor, tabs.getTabTextColors().getDefaultColor());
        ViewGroup bar = find(R.id.emojis_tab);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageView)
                assertEquals(new PorterDuffColorFilter(skin.candidateRecommendColor, PorterDuff.Mode.SRC_IN),
                        ((ImageView) bar.getChildAt(i)).getColorFilter());
            else
                assertEquals(skin.candidateRecommendColor, ((TextView) bar.getChildAt(i)).getCurrentTextColor());
        }
        assertEquals(skin.candidateOtherColor, cell(grid, 2).getCurrentTextColor());
        TextView tab = (TextView) ((LinearLayout) ((View) grid.getParent()).findViewById(R.id.vertical_tab_ll)).getChildAt(0);
        // The vertical category tabs use the skin's key text colour.
        assertEquals(skin.normalKeyTextColor, tab.getCurrentTextColor());
        assertNotEquals(before.candidateOtherColor, cell(grid, 2).getCurrentTextColor());
    }
}
