/*
 * A preference that holds an integer between minValue and maxValue, persisted as an int and edited
 * with a seek bar or with keys. The bar runs from 0 to maxValue - minValue, so progress is always
 * the value minus minValue. Drags commit through syncValueFromSeekBar, either at once or at
 * release while a touch is tracked. Key presses go through setValue, which clamps the result. An
 * optional changeListener receives the bar's callbacks with progress shifted back into value
 * range. A static weak map links each bound info TextView to its preference so summary changes can
 * refresh it.
 */
package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.AttrIds;

import java.util.Map;
import java.util.WeakHashMap;

public class SeekBarPreference extends Preference
  implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener
{
  /**
   * Weak keys let a discarded TextView drop out of the map; rebinding a view to another preference
   * overwrites its entry.
   */
  private static final WeakHashMap<TextView, SeekBarPreference> viewBindings = new WeakHashMap<>();
  private int maxValue;
  private int minValue;
  private int value;
  private CharSequence summaryText;
  private int keyIncrement;
  /**
   * True between onStartTrackingTouch and onStopTrackingTouch; during that time drag changes are
   * not committed.
   */
  private boolean tracking;
  private SeekBar.OnSeekBarChangeListener changeListener;

  public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, R.style.PrferenceSeekBarPreference);
  }

  public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);

    // These defaults are set before readAttributes, so they act as the fallbacks when the XML
    // gives no min or max.
    this.minValue = 0;
    this.maxValue = 100;
    readAttributes(context, attrs, defStyleAttr, defStyleRes);
  }

  public SeekBarPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.seekBarPreferenceStyle);
  }

  public SeekBarPreference(Context context) {
    this(context, null);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.SeekBarPreference, defStyleAttr, defStyleRes);

    setMaxValue(a.getInt(R.styleable.FgSeekBarPreference_android_max, this.maxValue));
    setMinValue(a.getInt(R.styleable.FgSeekBarPreference_min, this.minValue));
    // Calls this class's own setSummary, which stores summaryText for the info view instead of
    // passing the text to the base preference.
    setSummary(a.getText(R.styleable.FgSeekBarPreference_android_summary));
    a.recycle();
  }

  @Override
  protected Parcelable onSaveInstanceState()
  {
    Parcelable superState = super.onSaveInstanceState();
    // A persistent preference gets its value back from storage, so only a non-persistent one saves
    // its value, max and min here.
    if (isPersistent()) return superState;

    SavedState myState = new SavedState(superState);
    myState.value = this.value;
    myState.max = this.maxValue;
    myState.min = this.minValue;
    return myState;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    // The row itself takes no clicks; input arrives through the seek bar and the key listener set
    // below.
    holder.itemView.setClickable(false);
    SeekBar seekBar = (SeekBar)holder.findViewById(R.id.seekbar);
    seekBar.setOnSeekBarChangeListener(this);
    // For example, min 5, max 20 and value 8 give a bar maximum of 15 and progress 3.
    seekBar.setMax(this.maxValue - this.minValue);
    seekBar.setProgress(this.value - this.minValue);
    seekBar.setEnabled(isEnabled());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      int[] drawableState = seekBar.getDrawableState();
      Drawable thumb = seekBar.getThumb();
      if (thumb != null) thumb.setState(drawableState);
      Drawable progressDrawable = seekBar.getProgressDrawable();
      if (progressDrawable != null) progressDrawable.setState(drawableState);
      Drawable indeterminate = seekBar.getIndeterminateDrawable();
      if (indeterminate != null) indeterminate.setState(drawableState);
      Drawable background = seekBar.getBackground();
      if (background != null) background.setState(drawableState);
    }

    // Cached so that onKey steps by the bar's own key increment.
    this.keyIncrement = seekBar.getKeyProgressIncrement();
    holder.itemView.setOnKeyListener(this);

    TextView info = (TextView)holder.findViewById(R.id.asp_info);
    if (info != null) {
      viewBindings.put(info, this);
      updateInfoView(info);
    }
  }

  private void updateInfoView(TextView view)
  {
    // The info view stays visible in both branches; an empty summary only blanks its text.
    if (TextUtils.isEmpty(this.summaryText)) {
      view.setVisibility(View.VISIBLE);
      view.setText("");
    }
    else {
      view.setText(this.summaryText);
      view.setVisibility(View.VISIBLE);
    }
  }

  public void setChangeListener(SeekBar.OnSeekBarChangeListener changeListener)
  {
    this.changeListener = changeListener;
    updateBoundViews();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // Restoring reads the persisted value with the current one as fallback; otherwise defaultValue
    // must be the Integer produced by onGetDefaultValue.
    setValue(restoreValue ? getPersistedInt(this.value) : ((Integer)defaultValue).intValue());
  }

  @Override
  protected Object onGetDefaultValue(TypedArray array, int index) { return Integer.valueOf(array.getInt(index, 0)); }

  private void setValueInternal(int newValue, boolean notify)
  {
    // The value is clamped first, so 150 with max 100 becomes 100. It is persisted and notified
    // only when it actually changes.
    if (newValue > this.maxValue) newValue = this.maxValue;
    if (newValue < this.minValue) newValue = this.minValue;
    if (newValue != this.value) {
      this.value = newValue;
      persistInt(newValue);
      if (notify)
        notifyChanged();
    }
  }

  void syncValueFromSeekBar(SeekBar seekBar) {
    int i = seekBar.getProgress();
    // Progress is offset by minValue; if callChangeListener rejects the change, the bar snaps back to the
    // stored value.
    if (i != this.value - this.minValue)
      if (callChangeListener(Integer.valueOf(i + this.minValue))) {
        // Passes notify as false because the bar already shows the new position.
        setValueInternal(i + this.minValue, false);
      } else {
        seekBar.setProgress(this.value - this.minValue);
      }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // While a touch is being tracked, commit waits for onStopTrackingTouch; key and trackball
    // moves commit at once.
    if (fromUser)
      if (!this.tracking)
        syncValueFromSeekBar(seekBar);
    setSummary(progress + "");
    if (this.changeListener != null)
      this.changeListener.onProgressChanged(seekBar, progress + this.minValue, fromUser);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Only this exact class carries the extra fields; any other state goes straight to the base
    // class.
    if (!state.getClass().equals(SavedState.class))
    {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState)state;
    super.onRestoreInstanceState(myState.getSuperState());
    this.maxValue = myState.max;
    this.minValue = myState.min;
    // The restored value is clamped to the restored range and then notified.
    setValueInternal(myState.value, true);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    this.tracking = true;

    if (this.changeListener != null)
      this.changeListener.onStartTrackingTouch(seekBar);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    this.tracking = false;
    // Releasing the bar commits its final position once, if it differs from the stored value.
    if (seekBar.getProgress() != this.value - this.minValue) syncValueFromSeekBar(seekBar);
    if (this.changeListener != null)
      this.changeListener.onStopTrackingTouch(seekBar);
  }

  public int getValue()
  {
    return this.value;
  }

  public void updateBoundViews() {
    // Every binding is scanned, but only views owned by this preference are refreshed.
    for (Map.Entry<TextView, SeekBarPreference> entry : viewBindings.entrySet()) {
      TextView view = entry.getKey();
      SeekBarPreference pref = entry.getValue();
      if (pref == this)
        updateInfoView(view);
    }
  }

  public void setSummary(CharSequence summary)
  {
    // Null-aware: the views are refreshed only when the text really changes.
    if (((summary == null) && (this.summaryText != null)) || ((summary != null) && (!summary.equals(this.summaryText))))
    {
      this.summaryText = summary;
      updateBoundViews();
    }
  }

  public void setMaxValue(int maxValue)
  {
    if (maxValue != this.maxValue) {
      this.maxValue = maxValue;
      notifyChanged();
    }
  }

  public void setMinValue(int minValue)
  {
    if (minValue != this.minValue)
    {
      this.minValue = minValue;
      notifyChanged();
    }
  }

  public void setValue(int newValue)
  {
    setValueInternal(newValue, true);
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    // Acting on key down only means a held key repeats through its down events. Returning false
    // lets the key go on to other handlers.
    if ((!isEnabled()) || (event.getAction() == KeyEvent.ACTION_UP))
      return false;
    int diff = this.keyIncrement;
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_PLUS:
    case KeyEvent.KEYCODE_EQUALS:
      // The new value goes through setValue, so it stays clamped; with max 100, pressing plus at
      // 100 leaves 100.
      setValue(getValue() + diff);
      break;
    case KeyEvent.KEYCODE_MINUS:
      setValue(getValue() - diff);
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
    case KeyEvent.KEYCODE_DPAD_LEFT:
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
      {
        diff = -diff;
      }
      int reverse = ViewCompat.getLayoutDirection(view);
      // Left and right swap in right-to-left layouts, so DPAD_RIGHT then lowers the value.
      if (reverse == View.LAYOUT_DIRECTION_RTL) diff = -diff;
      setValue(getValue() + diff);
      break;
    default:
      return false;
    }
    return true;
  }

  private static class SavedState extends Preference.BaseSavedState
  {
    /**
     * Reads value, max and min in the same order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SeekBarPreference.SavedState createFromParcel(Parcel parcel) {
        return new SeekBarPreference.SavedState(parcel);
      }
      @Override
      public SeekBarPreference.SavedState[] newArray(int size) {
        return new SeekBarPreference.SavedState[size];
      }
    };
    int value;
    int max;
    int min;

    public SavedState(Parcel source)
    {
      super(source);
      this.value = source.readInt();
      this.max = source.readInt();
      this.min = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      super.writeToParcel(dest, flags);
      dest.writeInt(this.value);
      dest.writeInt(this.max);
      dest.writeInt(this.min);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }
  }
}
