/*
 * Draws a key-preview popup: a single text label shrunk until it fits, or a drawable icon when
 * there is no text, inside the view's padded area. A non-zero slide offset shifts the content
 * sideways and fades it. While it slides, the subText comes in from the other side and arrows are
 * drawn at both edges. The arrow drawables and the large text size are static, so every instance
 * shares them. The first constructor loads the arrows, and setTextColor and setTextSize change
 * them for all previews.
 */
package com.raltetra.fyngeez;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.utils.GeezUiUtils;

public class PreviewView extends View implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Computed once when the class loads from the application's resources; dpToPx truncates, so at
     * density 2.625 this is 5.25 → 5 px.
     */
    public static final int arrowSpacing = dpToPx(2, FynGeezApp.getInstance().getResources());
    /**
     * Shared by all instances; tinting them in setTextColor recolours the arrows of every preview.
     */
    public static Drawable rightArrow = null;
    public static Drawable leftArrow = null;
    /**
     * Static, so each new instance resets it from the dimension resource and setTextSize changes
     * it for every preview.
     */
    private static float largeTextSize = 30f;
    /**
     * Size the label actually gets after the shrink-to-fit loop in drawContent.
     */
    float currentTextSize;
    /**
     * Reused on every draw and refilled from the view padding by fillPadding.
     */
    final Rect padding = new Rect();
    final Rect textBounds = new Rect();
    private float slideDistance = 0;
    private ValueAnimator animator;
    private Drawable backgroundDrawable;
    private CharSequence text;
    private Drawable drawableIcon;
    private boolean smallText = false;
    private boolean miniSymbolOn;
    private Typeface typeface;
    private int textStyle = Typeface.NORMAL;
    private int textColor = Color.BLACK;
    private int popupType = 1;
    /**
     * Horizontal shift of the content in pixels; any non-zero value puts the view in sliding mode.
     */
    private float slideOffset = 0;
    private String subText = "";
    private TextPaint paint = new TextPaint();

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        largeTextSize = getResources().getDimension(R.dimen.key_preview_text_size_large);
        setDrawingCacheEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(this);
        // Only the first instance loads the arrows; later ones reuse the shared drawables.
        if (rightArrow == null) {
            rightArrow = ContextCompat.getDrawable(context, R.drawable.ic_action_right_arrow);
            leftArrow = ContextCompat.getDrawable(context, R.drawable.ic_action_left_arrow);
        }
    }

    /**
     * Truncates toward zero: 4 dp at density 1.5 gives 6.0 → 6, and at 2.625 gives 10.5 → 10.
     */
    public static int dpToPx(float dp, Resources rs) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, rs.getDisplayMetrics());
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Offset is the animated fraction of slideDistance, e.g. distance 40 and fraction 0.25
        // give a 10 px shift.
        this.slideOffset = slideDistance * (float) animation.getAnimatedValue();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            drawContent(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Detaches the old background so it no longer calls back into this view once replaced.
        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
        }
        destroyDrawingCache();
        super.setBackgroundResource(resid);
        // Keeps the new background so its callback can be cleared on the next change.
        backgroundDrawable = getBackground();
    }

    public void setDrawableIcon(Drawable d) {
        if (drawableIcon != null) {
            drawableIcon.setCallback(null);
            drawableIcon = null;
        }
        destroyDrawingCache();
        this.drawableIcon = d;
        this.invalidate();
    }

    /**
     * Turns on the small symbol drawn at the lower right of the content area.
     */
    public void setMiniSymboleOn(boolean miniSymboleOn) {
        this.miniSymbolOn = miniSymboleOn;
        this.invalidate();
    }

    /**
     * 0 puts the text baseline at padding.top + 1.2 × largeTextSize; any other value centres the
     * text vertically.
     */
    public void setPopupType(int popup) {
        this.popupType = popup;
    }

    public void setTextColor(int color) {
        // Only acts on a real change; SRC_IN gives the shared arrows the text colour while keeping
        // their shape's alpha.
        if (textColor != color) {
            textColor = color;
            if (leftArrow != null) {
                leftArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            if (rightArrow != null) {
                rightArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            invalidate();
        }
    }

    public void setTextSize(float textSize) {
        // Writes the static size, so every preview uses it on its next draw.
        largeTextSize = textSize;
        paint.setTextSize(largeTextSize);
        this.invalidate();
    }

    /**
     * Each arrow is a square with side textSize / 1.5, vertically centred in height. With text size
     * 30 the side is 20 and top = (height - 20) / 2.
     */
    public static void drawArrows(Canvas canvas, int height, int clipWidth, Rect padding, Paint paint, float xOffset, float yOffset, float hangoverLeft) {
        // A positive hangoverLeft keeps the arrows inside a centred band of that width: clipWidth
        // 200, hangoverLeft 120, padding.left 10 give minX 50 and maxX 170.
        float minX = padding.left + xOffset;
        float maxX = clipWidth + xOffset;
        if (hangoverLeft > 0) {
            minX += (clipWidth - hangoverLeft) / 2;
        }
        if (hangoverLeft > 0) {
            maxX = hangoverLeft + minX;
        }
        // Only rightArrow is checked; the constructor loads both arrows together.
        if (rightArrow == null) {
            return;
        }
        float top = (height - paint.getTextSize() / 1.5f) / 2 + yOffset;
        float bottom = top + paint.getTextSize() / 1.5f;
        rightArrow.setBounds((int) (maxX - paint.getTextSize() / 1.5f), (int) top, (int) maxX, (int) bottom);
        rightArrow.draw(canvas);
        int left = (int) (minX + arrowSpacing);
        leftArrow.setBounds(left, (int) top, (int) (left + paint.getTextSize() / 1.5f), (int) bottom);
        leftArrow.draw(canvas);
    }

    /**
     * Stores the offset as given; a non-zero offset makes the next draw clip for arrows, fade the
     * label and show subText.
     */
    public void setContent(CharSequence text, boolean smallText, float offset, String subText) {

        this.text = text;
        this.smallText = smallText;
        this.subText = subText;
        this.slideOffset = offset;
        this.invalidate();
    }

    public void setTypefaceAndStyle(Typeface asset, int style) {
        typeface = asset;
        textStyle = style;
        this.invalidate();
    }

    private boolean isSliding() {
        return slideOffset != 0;
    }

    public void drawContent(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // h and v are the content width and height inside the padding; nothing is drawn unless
        // both are positive.
        int h = getWidth() - getPaddingLeft() - getPaddingRight();
        int v = getHeight() - getPaddingTop() - getPaddingBottom();
        if (h > 0 && v > 0) {
            fillPadding(padding);
            canvas.save();
            if (isSliding()) {
                // leave room for the arrows on both sides
                canvas.clipRect(getPaddingLeft() + arrowSpacing * 2 + paint.measureText(" \u25B9"),
                        getPaddingTop(),
                        getPaddingLeft() + h - arrowSpacing - paint.measureText(" \u25B9"), getPaddingTop() + v);

            } else {
                canvas.clipRect(getPaddingLeft(),
                        getPaddingTop(),
                        getPaddingLeft() + h, getPaddingTop() + v);
            }
            paint.setTypeface(typeface);
            if (smallText) {
                paint.setTextSize(largeTextSize / 1.6f);
                paint.setColor(GeezUiUtils.scaleAlpha(textColor));
            } else {
                paint.setColor(textColor);
                paint.setTextSize(largeTextSize);
            }

            paint.setAntiAlias(true);
            paint.setFakeBoldText(textStyle == Typeface.BOLD);

            if (!TextUtils.isEmpty(text)) {

                currentTextSize = largeTextSize;
                if (smallText) {
                    paint.setTextSize(currentTextSize = largeTextSize / 1.6f);
                    paint.setColor(GeezUiUtils.scaleAlpha(textColor));
                } else {
                    paint.setColor(textColor);
                    paint.setTextSize(currentTextSize = largeTextSize);
                }
                paint.setTextSize(currentTextSize);

                // shrink the text until it fits the available width
                while (paint.measureText(text.toString()) > h - dpToPx(4, getResources())) {
                    currentTextSize--;
                    paint.setTextSize(currentTextSize);
                }

                paint.getTextBounds(text.toString(), 0, text.length(), textBounds);
                // Centres the label in the content width, then shifts it: padding.left 4, h 100,
                // width 60 give x = 24 + slideOffset.
                final float x = padding.left + (h - paint.measureText(text.toString())) / 2 + slideOffset;
                // Alpha falls linearly with distance: h 100 and offset 25 give 250 × 0.75 = 187.
                paint.setAlpha((int) (250 * ((h - Math.abs(slideOffset)) / h)));

                // For centred text the baseline is the bounds height plus half the leftover
                // height: v 80 and bounds height 30 give 55 + padding.top.
                canvas.drawText(text.toString(), x, (popupType == 0) ? (padding.top + largeTextSize * 1.2f) : ((textBounds.height() + ((v - textBounds.height()) / 2.0f)) + padding.top), paint);
                if (!TextUtils.isEmpty(subText) && slideOffset != 0) {

                    // A positive offset places subText h/6 left of the label; a negative one
                    // places it h/6 right of it. Either way its x is clamped at (h - textWidth)/2,
                    // so it slides in and stops there.
                    boolean goingRight = (slideOffset > 0);
                    float textWidth = paint.measureText(subText);
                    float trx = 0;
                    if (goingRight) {
                        trx = (x - h / 6 - textWidth);
                    } else {
                        trx = x + paint.measureText(text.toString()) + h / 6;
                    }
                    if (goingRight) {
                        trx = trx > (h - textWidth) / 2 ? (h - textWidth) / 2 : trx;
                    } else {
                        trx = trx < (h - textWidth) / 2 ? (h - textWidth) / 2 : trx;
                    }
                    // Inverts the label's alpha so subText fades in as the label fades out: 187
                    // becomes 68.
                    paint.setAlpha(Math.abs(paint.getAlpha() - 255));
                    canvas.drawText(subText, trx, (popupType == 0) ? (padding.top + largeTextSize * 1.2f) : ((textBounds.height() + ((v - textBounds.height()) / 2.0f)) + padding.top), paint);

                }
            } else if (drawableIcon != null) {

                float dw = drawableIcon.getIntrinsicWidth(); //Ajust the image size to the keyboard
                float dh = drawableIcon.getIntrinsicHeight();

                // Scales to fit the height first, then the width, keeping the aspect ratio: 60×60
                // with v 40 and h 30 becomes 40×40, then 30×30.
                if (v < dh) {
                    dw = dw * v / dh;
                    dh = v;
                }
                if (h < dw) {
                    dh = dh * h / dw;
                    dw = h;
                }

                float x = padding.left + (h - dw) / 2.0f + slideOffset;
                // The icon is not centred vertically; it sits 5% of the full view height below the
                // top padding.
                float y = padding.top + getHeight() * 0.05f;

                drawableIcon.setBounds((int) x, (int) y, (int) (x + dw), (int) (y + dh));
                drawableIcon.draw(canvas);
            }

            if (miniSymbolOn) {

                // Right-aligned 7 px in from the content edge, with its baseline 2 dp above v.
                paint.setTextSize(largeTextSize / 1.5f);
                paint.setColor(textColor);
                canvas.drawText("\u2026", padding.left + (h - paint.measureText("\u2026") - 7.0f), v - GeezUiUtils.dpToPx(2, getResources()), paint);
            }
            // Restoring drops the clip so the arrows can be drawn in the margins it excluded.
            canvas.restore();
            paint.setColor(textColor);
            if (isSliding()) {
                // drawArrows sizes the arrows from the paint's last text size, the mini symbol's
                // size when that was drawn, otherwise the label's shrunk size.
                drawArrows(canvas, v, h, padding, paint, 0, 0, 0);
            }
        }
    }

    /**
     * Copies the view's four padding values into the given rectangle; drawContent passes its
     * shared padding field.
     */
    public void fillPadding(Rect padding) {

        if (padding == null) {
            padding = new Rect();
        }
        padding.left = getPaddingLeft();
        padding.right = getPaddingRight();
        padding.top = getPaddingTop();
        padding.bottom = getPaddingBottom();
    }
}
