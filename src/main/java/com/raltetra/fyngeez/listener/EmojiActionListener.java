package com.raltetra.fyngeez.listener;

import android.view.View;

import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.emoji.rv.temp.Gif;

/**
 * Emoji panel callbacks; onCategorySelected receives a category index, not an id.
 */
public interface EmojiActionListener {
    void onViewLongClicked(View v);

    void onViewClicked(View v);

    void onItemChecked(EmojiItem item, boolean checked);

    void onCategorySelected(int index);

    void onGifSelected(Gif gif);
}
