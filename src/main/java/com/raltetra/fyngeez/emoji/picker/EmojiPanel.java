/*
 * Builds an emoji panel in one of two modes. In standard mode the grid lists a "Recent" header,
 * the entries from RecentCharStore.getRecent(30), then EmojiCategoryIndex.emojis. Headers fill a
 * whole row, and a vertical tab column scrolls the grid to each category, shifted by recentCount.
 * Art mode shows EmojiArtItems and hides the tab column. Both modes hand an EmojiAdapter to an
 * AutoFitRecyclerGrid, whose column width comes from that mode's dimension.
 */
package com.raltetra.fyngeez.emoji.picker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.listener.EmojiActionListener;
import com.raltetra.fyngeez.emojidata.model.EmojiAnimalSet;
import com.raltetra.fyngeez.emojidata.model.EmojiArtItems;
import com.raltetra.fyngeez.emojidata.model.EmojiCategoryIndex;
import com.raltetra.fyngeez.emojidata.model.EmojiClothingSet;
import com.raltetra.fyngeez.emojidata.model.EmojiFoodSet;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.emojidata.model.EmojiNatureSet;
import com.raltetra.fyngeez.emojidata.model.EmojiPeopleSet;
import com.raltetra.fyngeez.emojidata.model.EmojiSmileySet;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EmojiPanel extends FrameLayout {
    /**
     * Any mode other than MODE_STANDARD takes the art branch, since every check compares against
     * MODE_STANDARD.
     */
    public static int MODE_STANDARD = 1;
    public static int MODE_ART = 2;
    private EmojiActionListener listener;
    private int mode = MODE_STANDARD;
    /**
     * Number of list items before the category emojis, counting the header, so it is the offset of
     * EmojiCategoryIndex.emojis within items.
     */
    private int recentCount;

    public EmojiPanel(Context context, EmojiActionListener listener, int mode) {
        super(context);
        this.listener = listener;
        this.mode = mode;
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.emoji_panel, this);

        Arrays.asList(EmojiSmileySet.emojis, EmojiPeopleSet.emojis,EmojiClothingSet.emojis,
                EmojiAnimalSet.emojis,EmojiNatureSet.emojis,EmojiFoodSet.emojis);
        ScrollView tab_scrollview = this.findViewById(R.id.scrollView2);
        LinearLayout ll_tab=this.findViewById(R.id.vertical_tab_ll);
        final AutoFitRecyclerGrid recyclerView = this.findViewById(R.id.emoji_recyclerview);
        final List<EmojiItem> items = new ArrayList<>();
        if (mode == MODE_STANDARD) {
            // The two leading spaces mark a header for both the adapter and the span lookup.
            items.add(new EmojiItem("  Recent"));
            items.addAll(RecentCharStore.getInstance(getContext()).getRecent(30));
            // Example: with 12 recent entries, recentCount is 13.
            recentCount = items.size();
            items.addAll(EmojiCategoryIndex.emojis);
        } else {
            items.addAll(EmojiArtItems.emojis);
            tab_scrollview.setVisibility(GONE);
        }

        HashMap<String, Integer> mapper = getTitles();
        final List<Integer> titleIndexToPos = Arrays.asList(0 , 109 , 320 , 357 , 462 , 535 , 640 , 878  , 999 , 1201 , 1476);
        EmojiAdapter adapter;
        adapter = new EmojiAdapter(getContext(),
                items,
                listener,
                mode == MODE_STANDARD ? R.layout.emoji_text_view : R.layout.emoji_art_text_view,
                mode != MODE_STANDARD ? null : titleIndexToPos);
        // No measure has run yet and setColumnWidth comes later, so the span count here is still 1
        // and 4 items are prefetched.
        recyclerView.getLayoutManager().setItemPrefetchEnabled(true);
        ((GridLayoutManager)recyclerView.getLayoutManager()).setInitialPrefetchItemCount(((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount() * 4);

        recyclerView.setAdapter(adapter);
        // The real span count is only set once the grid is measured, because the measured width is
        // still 0 here.
        recyclerView.setColumnWidth(mode == MODE_STANDARD ? getResources().getDimension(R.dimen.emoji_column_width) : getResources().getDimension(R.dimen.emoji_art_column_width));
        if (mode == MODE_STANDARD) {
            // category headers take a whole row
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The span count is read on each call, so after a resize headers still fill
                    // the row.
                    return position >= 0 && position < items.size() && items.get(position).getText().startsWith("  ")? ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount(): 1;
                }
            });


            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag(R.id.vertical_tab_ll)!=null){
                        // The tag holds the list position chosen for that tab.
                        int position = (int) v.getTag(R.id.vertical_tab_ll);

                        ((GridLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                }
            };

            Skin skin = FynGeezApp.getInstance().getCurrentSkin();

            int tab_desired_height_dp = 40;
            // Every tab is 40dp tall, converted to pixels for the current display.
            int tab_desired_height = GeezUiUtils.dpToPx(tab_desired_height_dp,getContext().getResources());
            LinearLayout.LayoutParams divider_param = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,GeezUiUtils.dpToPx(0.7f,getResources()));
            LinearLayout.LayoutParams tab_param = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,tab_desired_height);
            tab_param.bottomMargin=GeezUiUtils.dpToPx(3,getResources());

            for (int i = 0; i < EmojiCategoryIndex.categoryStarts.length; i++) {
                TextView tab = new TextView(FynGeezApp.getInstance());
                tab.setClickable(true);
                // Example: with recentCount 13 and categoryStarts[i] equal to 50, the tab scrolls
                // to position 63. Tab 0 always goes to the Recent header at 0.
                int pos =  i == 0 ? 0 : EmojiCategoryIndex.categoryStarts[i] + recentCount;
                tab.setTag(R.id.vertical_tab_ll, pos);
                tab.setOnClickListener(listener);
                tab.setTextSize(22);
                tab.setGravity(Gravity.CENTER);
                // Tab 0 shows a fixed character; the other tabs show the item one past their
                // target position, so pos+1 must lie inside items.
                String title = i == 0 ? "\uD83D\uDD50" : items.get(pos+1).getText();
                tab.setText(title);

                View divider = new View(FynGeezApp.getInstance());
                // The divider colour is fixed and does not follow the skin.
                divider.setBackgroundColor(Color.parseColor("#73CCCCCC"));


                // Without a skin, tabs keep TextView's default text colour.
                if(skin!=null){
                    tab.setTextColor(skin.normalKeyTextColor);
                }

                ll_tab.addView(tab,tab_param);
                ll_tab.addView(divider,divider_param);

            }
        }
    }

    /**
     * Each name maps to the same number that appears, in the same order, in titleIndexToPos.
     */
    private HashMap<String, Integer> getTitles() {
        HashMap<String, Integer> mapper = new HashMap<>();
        mapper.put("Smileys", 0);
        mapper.put("People", 109);
        mapper.put("Clothings", 320);
        mapper.put("Animals", 357);
        mapper.put("Nature", 462);
        mapper.put("Foods", 535);
        mapper.put("Sport", 640);
        mapper.put("Travel", 878);
        mapper.put("Objects",999);
        mapper.put("Symbols", 1201);
        mapper.put("Flags", 1476);
        return mapper;
    }

    /**
     * Replaces the field and the listener of the adapter built in setupViews.
     */
    public void setOnEmojiClickListner(final EmojiActionListener listener) {
        // Tab clicks are unaffected, since they use a separate local View.OnClickListener.
        this.listener = listener;
        ((EmojiAdapter) ((AutoFitRecyclerGrid) findViewById(R.id.emoji_recyclerview)).getAdapter()).setClickListener(listener);
    }
}
