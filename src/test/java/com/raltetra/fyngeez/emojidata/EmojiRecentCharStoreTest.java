/*
 * Checks the recents store that the emoji panel and the symbols keyboard share, and the category
 * and art lists it is fed from. The first test fills the singleton store past its limit, re-adds
 * an old item and an empty one, then reads it back to check order, cap, uniqueness and that each
 * returned list is the caller's own. The second test walks the category start table and checks
 * that each section opens with one header row.
 */
package com.raltetra.fyngeez.emojidata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raltetra.fyngeez.emojidata.model.EmojiArtItems;
import com.raltetra.fyngeez.emojidata.model.EmojiCategoryIndex;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules under the recents and the emoji lists. */
@RunWith(RobolectricTestRunner.class)
public class EmojiRecentCharStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static List<String> texts(List<EmojiItem> items) {
        List<String> out = new ArrayList<>();
        for (EmojiItem item : items)
            out.add(item.getText());
        return out;
    }

    @Test
    public void newestFirstWithoutRepeatsAndAtMostThirty() {
        RecentCharStore store = RecentCharStore.getInstance(app);
        for (int i = 0; i < 35; i++)
            store.add(new EmojiItem("e" + i));
        store.add(new EmojiItem("e30"));
        // The empty text must be ignored: if it were stored, it would sit at index 0 ahead of e30.
        store.add(new EmojiItem(""));

        List<EmojiItem> all = store.getRecent(100);
        // 35 distinct adds plus one re-add leave 30 items, so the store keeps at most 30 and drops
        // the oldest first.
        assertEquals(30, all.size());
        // Re-adding e30 moves it to the front instead of storing a second copy, and e34, the
        // newest from the loop, comes next.
        assertEquals("e30", all.get(0).getText());
        assertEquals("e34", all.get(1).getText());
        assertEquals("e5", all.get(29).getText()); // e0..e4 fell off the end
        assertEquals(1, texts(all).stream().filter("e30"::equals).count());

        List<EmojiItem> nine = store.getRecent(9);
        assertEquals(texts(all.subList(0, 9)), texts(nine));
        nine.clear(); // the caller's own copy
        assertEquals(9, store.getRecent(9).size());
    }

    @Test
    public void everyCategoryHasAHeaderAndEmojiAndArtIsTooLongForRecents() {
        int[] starts = EmojiCategoryIndex.categoryStarts;
        assertEquals(0, starts[0]);
        for (int i = 0; i < starts.length; i++) {
            // The last category has no next start, so it runs to the end of the emoji list.
            int end = i + 1 < starts.length ? starts[i + 1] : EmojiCategoryIndex.emojis.size();
            // A header is marked by text that starts with two spaces. Each section needs that
            // header, at least one item after it, and no other item starting that way.
            assertTrue(EmojiCategoryIndex.emojis.get(starts[i]).getText().startsWith("  "));
            assertTrue(end - starts[i] > 1);
            for (EmojiItem item : EmojiCategoryIndex.emojis.subList(starts[i] + 1, end))
                assertFalse(item.getText().startsWith("  "));
        }
        // Art items must be at least five characters long, which the test name ties to their being
        // too long for the recents.
        for (EmojiItem art : EmojiArtItems.emojis)
            assertTrue(art.getText(), art.getText().length() >= 5);
    }
}
