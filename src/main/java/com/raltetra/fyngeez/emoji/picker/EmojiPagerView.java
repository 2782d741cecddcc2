/*
 * Inflates the emoji_view layout into a given container, links its tab strip to the ViewPager, and
 * routes the toggle, enter, space and backspace buttons to an EmojiActionListener. showPager
 * attaches a new EmojiPagerAdapter on each call. release clears that adapter's cache and detaches
 * it, and destroy does the same. applySkin recolours the tab strip and the ImageView and TextView
 * children of the emojis_tab row.
 */
package com.raltetra.fyngeez.emoji.picker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.emojidata.RecentCharStore;
import com.raltetra.fyngeez.listener.EmojiActionListener;
import com.raltetra.fyngeez.ui.Skin;
import com.google.android.material.tabs.TabLayout;

public class EmojiPagerView {

    private ViewPager pager;

    private FrameLayout container;

    private EmojiActionListener listener;

    public EmojiPagerView(FrameLayout container, EmojiActionListener listener) {
        this.container = container;
        this.listener = listener;
        setupLayout(container);
    }


    /**
     * The pager is looked up again only if setupLayout did not find it, and a new adapter replaces
     * the current one on every call.
     */
    public void showPager() {
        if (pager == null) {
            pager = container.findViewById(R.id.emojis_pager);
        }
        if (pager != null) {
            EmojiPagerAdapter adapter = new EmojiPagerAdapter(listener);
            pager.setAdapter(adapter);
        }

    }

    public void release() {
        // Expects pager to have been found, since it is dereferenced without a null check.
        if (pager.getAdapter() != null) {
            ((EmojiPagerAdapter) pager.getAdapter()).clearCache(pager);

            pager.setAdapter(null);
        }
    }

    private void setupLayout(FrameLayout container) {
        final Context context = container.getContext();
        // Inflation uses the application context themed with Theme_fyn_NoActionBar, not the
        // container's own context.
        final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(FynGeezApp.getInstance(), R.style.Theme_fyn_NoActionBar));
        inflater.inflate(R.layout.emoji_view, container);

        final TabLayout tabLayout = container.findViewById(R.id.tabStrip);

        this.pager = container.findViewById(R.id.emojis_pager);
        tabLayout.setupWithViewPager(pager);

        // A click on the toggle button is reported to the listener as onToggleKeyboardClicked.
        container.findViewById(R.id.toggleKeyboard).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onToggleKeyboardClicked(view);
                        }
                    }
                });

        // The enter and space buttons both go through onKeyClicked, each with its own fixed
        // key code.
        container.findViewById(R.id.emojis_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // 10 is the newline code and 32 the space code.
                    listener.onKeyClicked(10);
                }
            }
        });
        container.findViewById(R.id.emojis_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onKeyClicked(32);
                }
            }
        });
        // Backspace passes its button view to onViewClicked instead of a key code.
        container.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onViewClicked(view);
                }
            }
        });

        // initialises the recent emoji store
        RecentCharStore.getInstance(context.getApplicationContext());

    }

    public void applySkin(Skin skin) {
        final TabLayout tabLayout = container.findViewById(R.id.tabStrip);
        // One colour is used for every tab state, selected or not.
        tabLayout.setTabTextColors(ColorStateList.valueOf(skin.candidateOtherColor));

        LinearLayout vlayout = container.findViewById(R.id.emojis_tab);
        for (int i = 0; i < vlayout.getChildCount(); i++) {

            // Children that are neither ImageView nor TextView keep their colours. SRC_IN repaints
            // an icon in the skin colour while keeping its alpha shape.
            if (vlayout.getChildAt(i) instanceof ImageView) {
                ((ImageView) vlayout.getChildAt(i)).setColorFilter(skin.candidateRecommendColor, PorterDuff.Mode.SRC_IN);
            } else if (vlayout.getChildAt(i) instanceof TextView) {
                ((TextView) vlayout.getChildAt(i)).setTextColor(skin.candidateRecommendColor);
            }
        }
    }

    public void destroy() {
        this.release();
    }
}
