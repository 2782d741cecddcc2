package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Keyboard view for theme previews. Unlike the input method's view, which always takes the
 * keyboard height, it takes the size it is given (an exact measure spec or a fixed layout size),
 * so it can be drawn off-screen at a set size.
 */
public class ResizableKeyboardView extends KeyboardViewBase {

    public ResizableKeyboardView(Context context) {
        super(context);
    }

    public ResizableKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        releaseResources();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int width = givenSize(widthMeasureSpec, lp == null ? 0 : lp.width);
        int height = givenSize(heightMeasureSpec, lp == null ? 0 : lp.height);
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (height > 0) {
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        }
    }

    private static int givenSize(int measureSpec, int layoutSize) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            return MeasureSpec.getSize(measureSpec);
        }
        return Math.max(layoutSize, 0);
    }
}
