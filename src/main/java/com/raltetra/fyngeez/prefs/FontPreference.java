/*
 * A spinner preference whose drop-down rows each show an entry label drawn in its own font. The
 * font for row i is loaded through FynGeezApp.getTypeface from the assets path built from the
 * matching value, so the entries and values arrays are read as parallel, index by index.
 */
package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;

public class FontPreference extends SpinnerPreference {
  private final LayoutInflater inflater;

  public FontPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected View createDropDownView(int position, ViewGroup parent) {
    return this.inflater.inflate(R.layout.support_simple_spinner_dropdown, parent, false);
  }

  @Override
  protected boolean persistString(String value) {
    return super.persistString(value);
  }

  public FontPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, R.style.SpinnerPrference);
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  protected void bindDropDownView(int position, View view) {
    TextView textView = view.findViewById(android.R.id.text1);
    // The value names the font file, so a value of "x.ttf" loads "fonts/x.ttf" for the row whose
    // label is entries[position].
    textView.setTypeface(FynGeezApp.getTypeface(this.getContext(), "fonts/" + this.values[position]));
    textView.setText(this.entries[position]);
  }
}
