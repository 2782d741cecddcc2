/*
 * Provides an abstract preference whose row holds a Spinner listing string entries, and stores the
 * matching entry value as a string. The entries and values arrays come from custom attributes when
 * the preference is constructed. onSetInitialValue turns the stored or default string into a
 * selected index, and onBindViewHolder builds a fixed-size adapter whose row views come from the
 * subclass's createDropDownView and bindDropDownView. Picking an item updates the index and
 * persists values at that position, so values must be at least as long as entries.
 */
package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.AttrIds;

/**
 * A {@link androidx.preference.Preference} that shows its entries in a spinner
 * and allows a single selection.
 * <p/>
 * This preference will store a string into the SharedPreferences. This string will be the value
 * from the entry values array at the selected position.
 */
public abstract class SpinnerPreference extends Preference {

    /**
     * Empty by default, so a missing attribute gives a spinner with no items instead of a null
     * array.
     */
    String[] entries = new String[0];
    String[] values = new String[0];
    /**
     * Stays 0, the first entry, when the stored or default string matches none of the values.
     */
    int selectedIndex = 0;

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Supplies the library's SpinnerPrference style as the default style resource.
        this(context, attrs, defStyleAttr, R.style.SpinnerPrference);
    }

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A resource id of 0 means the attribute was not set, so the matching array keeps its empty
     * default.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.SpinnerPreference, defStyleAttr, defStyleRes);
        final int entriesId = attributes.getResourceId(R.styleable.FgSpinnerPreference_spinnerEntries, 0);
        if (entriesId != 0) {
            entries = context.getResources().getStringArray(entriesId);
        }
        final int entryValuesId = attributes.getResourceId(R.styleable.FgSpinnerPreference_spinnerEntryValues, 0);
        if (entryValuesId != 0) {
            values = context.getResources().getStringArray(entryValuesId);
        }
        final int itemDrawablesId = attributes.getResourceId(R.styleable.FgSpinnerPreference_spinnerItemDrawables, 0);
        if (itemDrawablesId != 0) {
            context.getResources().getIntArray(itemDrawablesId);
        }
        // The TypedArray is recycled only after every attribute has been read from it.
        attributes.recycle();
    }

    public SpinnerPreference(Context context, AttributeSet attrs) {
        // Uses R.attr.spinnerStyle as the default style attribute.
        this(context, attrs, R.attr.spinnerStyle);
    }

    public SpinnerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // For example, with values {"a","b","c"} and a stored "b", the loop finds index 1;
        // TextUtils.equals treats two nulls as equal, so a null value matches a null entry.
        String value = restoreValue ? getPersistedString(null) : (String)defaultValue;
        for (int i = 0; i < values.length; i++){
            if (TextUtils.equals(values[i], value)){
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.summary);
        final Spinner spinner = (Spinner) holder.findViewById(R.id.spinner);
        // A tap anywhere on the row opens the spinner, not just a tap on the spinner itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
        // Observer registration is ignored because the entries never change after construction;
        // each item is identified only by its position.
        spinner.setAdapter(new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A new row is created only when there is no recycled view, but every row is
                // bound, so bindDropDownView has to reset all of a view's state.
                if (convertView == null) {
                    convertView = createDropDownView(position, parent);
                }
                bindDropDownView(position, convertView);
                return convertView;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public int getCount() {
                return entries.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows the same view as the matching drop-down row.
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        // The listener is attached after setSelection, but a Spinner can still report the current
        // selection during layout, which persists values[selectedIndex] again.
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                persistString(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Called only when no recycled view can be reused for the position.
     */
    protected abstract View createDropDownView(int position, ViewGroup parent);
    protected abstract void bindDropDownView(int position, View view);
}
