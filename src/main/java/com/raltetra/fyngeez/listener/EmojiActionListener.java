package com.raltetra.fyngeez.listener;

import android.view.View;

import com.raltetra.fyngeez.emojidata.model.EmojiItem;
import com.raltetra.fyngeez.emoji.rv.temp.Gif;

/**
 * Emoji panel callbacks; onKeyClicked receives a key code, e.g. 10 for enter and 32 for space.
 */
public interface EmojiActionListener {
    void onToggleKeyboardClicked(View v);

    void onViewClicked(View v);

    void onItemClicked(EmojiItem item, boolean isShort);

    void onKeyClicked(int keyCode);

    void onGifSelected(Gif gif);
}
