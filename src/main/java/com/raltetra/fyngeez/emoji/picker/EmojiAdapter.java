/*
 * Binds a list of EmojiItem to text views. Items whose text starts with two spaces are category
 * headers: they use the emoji_category_text_view layout and get no click handler. Other items use
 * the layout passed in, and a click reports the item to the EmojiActionListener with a flag that
 * is true when its text is shorter than five chars. The same two-space test is used by
 * EmojiPanel's span lookup, so headers fill a whole row.
 */
package com.raltetra.fyngeez.emoji.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.listener.EmojiActionListener;
import com.raltetra.fyngeez.emojidata.model.EmojiItem;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
    private EmojiActionListener clickListener;
    private List<EmojiItem> items;
    private int itemLayoutRes = R.layout.emoji_text_view;

    public EmojiAdapter(Context context, List<EmojiItem> items, EmojiActionListener clickListener, int itemLayout, List<Integer> titlePositions) {
        this.items = items;
        this.clickListener = clickListener;
        itemLayoutRes = itemLayout;

    }

    /**
     * Holders read the field at click time, so a new listener also applies to views that already
     * exist.
     */
    void setClickListener(EmojiActionListener clickListener) {
        this.clickListener = clickListener;
    }

    private EmojiItem getItem(int position) {
        // A null list or an out-of-range position gives null, which bind and click both treat as
        // nothing to do.
        return items != null && position < getItemCount() && position >= 0 ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(EmojiViewHolder holder, int position) {
        EmojiItem item = getItem(position);
        if (item != null) {
            // The skin colour is read on every bind, so a skin change shows once rows are rebound.
            if(FynGeezApp.getInstance().getCurrentSkin()!=null){
                holder.iconView.setTextColor(FynGeezApp.getInstance().getCurrentSkin().candidateOtherColor);
            }
            holder.iconView.setText(item.getText());
        }
    }

    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // -100 is the header type returned by getItemViewType.
        if (viewType == -100) {
            View rootView = LayoutInflater.from(FynGeezApp.getInstance()).inflate(R.layout.emoji_category_text_view, parent, false);
            return new CategoryViewHolder(rootView);
        }
        View rootView = LayoutInflater.from(FynGeezApp.getInstance()).inflate(itemLayoutRes, parent, false);

        return new EmojiViewHolder(rootView);

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only called with a positive item count, so items is not null here.
        if (position >= 0 && position < items.size() && items.get(position).getText().startsWith("  ")) {
            return -100;
        } else {
            return 0;
        }
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {
        final TextView iconView;

        EmojiViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.emoji_icon);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION while a view is being removed, and
                    // getItem then gives null, so no callback fires. The flag counts UTF-16 chars,
                    // so an emoji made of one surrogate pair has length 2 and yields true.
                    if (clickListener != null && getOuter().getItem(getAdapterPosition()) != null)
                        clickListener.onItemClicked(getOuter().getItem(getAdapterPosition()),
                                getOuter().getItem(getAdapterPosition()).getText().length() < 5);
                }
            });
        }

        final EmojiAdapter getOuter() {
            return EmojiAdapter.this;
        }
    }

    class CategoryViewHolder extends EmojiViewHolder {

        CategoryViewHolder(View view) {
            super(view);
            // The listener set by the EmojiViewHolder constructor is dropped, so header taps do
            // nothing.
            view.setOnClickListener(null);
        }
    }
}
