/*
 * A spinner preference whose drop-down rows show only the plain entry label. Each row is inflated
 * from the simple drop-down layout and filled from the entries array at its position.
 */
package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fs.tigrigna.keyboard.R;

public class SimpleSpinnerPreference extends SpinnerPreference {
  private final LayoutInflater inflater;

  public SimpleSpinnerPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected View createDropDownView(int position, ViewGroup parent) {
    return this.inflater.inflate(R.layout.support_simple_spinner_dropdown, parent, false);
  }

  public SimpleSpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, R.style.SpinnerPrference);
    // Built after the superclass constructor returns, so getContext() is called on a fully built base
    // preference.
    this.inflater = LayoutInflater.from(this.getContext());
  }

  @Override
  protected void bindDropDownView(int position, View view) {
    TextView textView = view.findViewById(android.R.id.text1);
    // Unlike the font and size variants, the text keeps the layout's own typeface and size.
    textView.setText(this.entries[position]);
  }
}
