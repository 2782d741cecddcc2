/*
 * Backs a list or spinner whose rows show the given strings, one row per array entry. The font is
 * loaded from the app's assets once, in the constructor, and every row shares it.
 */
package com.raltetra.fyngeez;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FontAdapter extends BaseAdapter {
	Context context;
	String[] items;
	private Typeface typeface;

	public FontAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
		typeface = Typeface.createFromAsset(context.getAssets(),
				"DroidSansEthiopic-Regular.ttf");
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int i) {
		return items[i];
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the row id.
		return i;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Builds a new TextView on each call instead of reusing the passed view, so each row gets
		// the same bold font, medium text, black-on-white colours and padding.
		TextView txtView = new TextView(context);
		txtView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		txtView.setTypeface(typeface, Typeface.BOLD);
		txtView.setText(items[i]);
		txtView.setBackgroundColor(Color.WHITE);
		txtView.setTextColor(Color.BLACK);
		txtView.setPadding(15, 36, 5, 36);
		return txtView;
	}
}
