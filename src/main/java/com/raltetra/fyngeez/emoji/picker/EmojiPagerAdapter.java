/*
 * Supplies a ViewPager with emoji panels built on demand. instantiateItem creates an EmojiPanel
 * for a position, adds it to the container and records it in pages, and destroyItem undoes both
 * steps. Every panel shares the one listener given to the constructor, and clearCache lets the
 * owner strip all recorded panels from the pager in one call.
 */
package com.raltetra.fyngeez.emoji.picker;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltetra.fyngeez.listener.EmojiActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Two pages: the standard emoji panel and the emoji art panel.
 */
public class EmojiPagerAdapter extends PagerAdapter {
    private final EmojiActionListener listener;
    /**
     * Panels that have been created and not yet destroyed; clearCache empties it.
     */
    private final List<EmojiPanel> pages = new ArrayList<>();

    public EmojiPagerAdapter(EmojiActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 0 selects the standard mode, and every other position selects the art mode.
        EmojiPanel panel = new EmojiPanel(container.getContext(), listener,
                position == 0 ? EmojiPanel.MODE_STANDARD : EmojiPanel.MODE_ART);
        container.addView(panel);
        pages.add(panel);
        return panel;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the panel view itself as the page key, so a plain identity check
        // is enough to match them.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "\uD83D\uDE00" : "(^_^)";
    }

    /**
     * Removes the pages this adapter made from the pager and forgets them.
     */
    public void clearCache(ViewPager pager) {
        for (EmojiPanel panel : pages) {
            pager.removeView(panel);
        }
        pages.clear();
    }
}
