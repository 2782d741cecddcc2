package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;

public class FontSizePreference extends SpinnerPreference {
  /**
   * Initialised after the superclass constructor returns, so getContext() is called on a fully built base
   * preference.
   */
  private final LayoutInflater inflater = LayoutInflater.from(getContext());

  public FontSizePreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected View createDropDownView(int position, ViewGroup parent) {
    return this.inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
  }

  public FontSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void bindDropDownView(int position, View view) {
    TextView textView = view.findViewById(android.R.id.text1);
    // Every row uses one fixed size, 16 raw pixels, whatever entry it shows.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F);
    textView.setText(this.entries[position]);
  }
}
