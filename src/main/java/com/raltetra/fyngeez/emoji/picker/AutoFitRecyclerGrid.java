/*
 * Extends RecyclerView with its own GridLayoutManager, whose span count follows the measured size.
 * The count is the width (for vertical grids) or the height (for horizontal ones) divided by a
 * column width, with a minimum of 1. The column width comes from android:columnWidth in XML or
 * from setColumnWidth. While it is not positive, the span count stays at the 1 set in the
 * constructor.
 */
package com.raltetra.fyngeez.emoji.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitRecyclerGrid extends RecyclerView {
    private GridLayoutManager gridLayoutManager;
    private int columnWidthPx;
    private boolean vertical = true;

    public AutoFitRecyclerGrid(Context context) {
        this(context, null);
    }

    public AutoFitRecyclerGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("ResourceType")
    public AutoFitRecyclerGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth,
                    android.R.attr.orientation};
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // A missing attribute yields -1, which turns off span recalculation until
            // setColumnWidth supplies a width.
            columnWidthPx = array.getDimensionPixelSize(0, -1);
            int orient = array.getInt(1, VERTICAL);
            Log.d("AFRV", " orientation :" + orient);
            // Only orientation="horizontal" gives a horizontal grid; none at all gives a vertical
            // one.
            vertical = orient != HORIZONTAL;
            array.recycle();
        }
        if(vertical) {
            gridLayoutManager = new GridLayoutManager(context, 1);
        }else{
            // A horizontal grid lays spans out along the height, which is why onMeasure divides
            // the height in that case.
            gridLayoutManager = new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false);//orientation
        }
        setLayoutManager(gridLayoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidthPx > 0) {
            // Example: a measured width of 1080 with a column width of 120 gives 9 spans. A width
            // of 100 gives 0, which max raises to 1.
            int calculated =vertical? Math.max(1, getMeasuredWidth() / columnWidthPx):Math.max(1, getMeasuredHeight() / columnWidthPx);
            gridLayoutManager.setSpanCount(calculated);
        }
    }

    public void setColumnWidth(float column_width) {
        columnWidthPx= (int) column_width;
        if (columnWidthPx > 0) {
            // Called before the first measure, the measured size is 0, so this sets 1 span and
            // onMeasure corrects it later; the float width is truncated.
            int calculated =vertical? Math.max(1, getMeasuredWidth() / columnWidthPx):Math.max(1, getMeasuredHeight() / columnWidthPx);
            gridLayoutManager.setSpanCount(calculated);
        }
    }
}
