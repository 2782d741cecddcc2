/*
 * Shows a popup grid built from one key's popupKeys and turns touches on it into key presses.
 * Setting the theme comes first; buildKeyboard then splits the popup keys into rows and hands them
 * to setKeyboard, which runs rebuildLayout to size rows with layoutRow and place keys with
 * layoutKeys. onTouchEvent clamps each touch into the padded area and passes it to onPointerDown,
 * onPointerMove or onPointerUp, which find the nearest key through the ProximityKeyDetector,
 * toggle its pressed state and redraw it. On release the key goes to the KeyboardLayout, or in
 * suggestion mode its label is committed as text. Software canvases draw from a cached bitmap;
 * hardware-accelerated ones draw the keys directly.
 */
package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.candidate.EmojiCallback;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.KeyboardRow.RowAlignment;
import com.raltetra.fyngeez.ui.KeyboardRow.RowType;
import com.raltetra.fyngeez.ui.KeyboardViewBase.OnGeezKeyListener;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * Popup view that draws a small keyboard made of the popup keys of a key (or of
 * more suggestions). Key touch detection is done by
 * {@link ProximityKeyDetector}; a chosen key is passed on to the
 * {@link KeyboardLayout} set up for the view.
 * </p>
 */
public class MiniKeyboardView extends View implements EmojiCallback {

    /**
     * Height of a key
     */
    public float keyHeight = 48;
    /**
     * Source of colours, text size and backgrounds; setUpTheme returns early on null, and initView
     * replaces a null skin with a new Skin.
     */
    private Skin skin;
    /**
     * Gap added before each key and once more after the last; setUpTheme resets it to 2 dp,
     * replacing any earlier setKeyspace value.
     */
    public float keySpace;
    /**
     * Space between rows
     */
    public float rowSpace;
    /**
     * The globally set key width
     */
    public float keyWidth;

    /**
     * 0 swaps the first and middle keys of the last row, 1 reverses that row; applyCenterType
     * reads it.
     */
    private int centerType;
    /**
     * When false, applyCenterType leaves the last row as it is for either center type.
     */
    private boolean reversible = true;

    /**
     * The dirty flag to trigger re-rendering of the widget
     */
    private boolean needsRedraw;
    /**
     * A dirty flag to indicate the bitmap buffer is new and needs re-painting
     */
    private boolean bitmapDirty;

    /**
     * The actual keyboard layout kept for the view
     */
    private KeyboardLayout keyboard;
    /**
     * Listener for key event dring user interaction with the view
     */
    private OnGeezKeyListener actionListener;

    /**
     * List of keys in this view All references are to the key Objects of the
     * keyboard
     */
    private KeyboardKey[] keys;

    /**
     * One drawable shared by every key; drawKey changes its bounds and state per key, and
     * measureWidth reads its padding, so setUpTheme must have loaded it before measuring.
     */
    private Drawable keyBackground;


    /**
     * Popup text colour from the skin; it also tints key icons and, at alpha 30, colours the
     * separators.
     */
    private int textColor;

    /**
     * Milliseconds added when a release lands on the same key as previousKey; reset to zero on
     * each down and on a release onto a different key.
     */
    private int holdTime;

    /*************************************** Graphic Rendering ************************************************/

    /**
     * The canvas drawing into the keyboard bitmap buffer
     */
    private Canvas bitmapCanvas;

    /**
     * Paint for single-character labels; labelPaint serves longer labels at the text size divided
     * by 1.3, and linePaint draws red strike-throughs.
     */
    private Paint textPaint;
    private Paint labelPaint;
    private Paint linePaint;


    private FontData fontData;

    private float textSize;

    /**
     * Code for the placeholder stored in previousKey on each down; as a new object each time, it
     * never equals a key from the layout.
     */
    private int emptyKeyCode = -1;
    /**
     * When set, onTouchEvent drops every action but a release, and a release first dismisses the
     * parent's mini keyboard.
     */
    private boolean invalidKey;
    /**
     * Keys per row outside suggestion mode when no key has a multi-character label.
     */
    private int maxKeys = 8;
    private KeyboardViewBase parentView;
    /**
     * In suggestion mode a positive value replaces the width measured from the rows.
     */
    private float moreSuggestionWidth;
    private boolean sticky;
    private boolean suggestionMode;

    private Bitmap buffer;
    private Rect textBounds = new Rect();
    private KeyboardKey closeKey;
    /**
     * Last clamped position per pointer id: a down adds an entry, a move updates it, an up removes
     * it, and a move or up with no entry is ignored.
     */
    private SparseArray<PointF> pointerPositions;
    KeyboardKey popupKey;
    private ProximityKeyDetector keyDetector;
    private KeyboardKey currentKey;
    private KeyboardKey previousKey;
    /**
     * Whether single-character labels are drawn in upper case
     **/
    private boolean shifted;

    /**
     * Touch lock for respective pointer
     */
    private boolean touchLocked;
    private long downTime;
    private long lastEventTime;
    private int pointerId;

    private Paint separatorPaint = new Paint();

    private boolean voiceEnabled = true;
    private boolean emojiDisabled = false;
    /**
     * Dimension resource handed to the ProximityKeyDetector; onTouchEvent computes its own local
     * allowance from the key size.
     */
    private float slideAllowance;
    private Locale locale;



    /**
     * keyHeight keeps its 48 default and keyWidth stays zero until set; no rows are built because
     * popupKey is still null.
     */
    public MiniKeyboardView(Context context) {
        super(context);
        initView();
    }

    /**
     * Accepts only indexes inside the current keys array, so negative or stale detector results
     * are dropped.
     */
    private boolean isValidKeyIndex(int keyIndex) {
        return keys != null && keyIndex >= 0 && keyIndex < keys.length;
    }


    /**
     * A sticky view closes the parent's popup before passing the key on; in suggestion mode the
     * label is committed as text through the layout's action listener, otherwise onKey receives
     * the key with -200 coordinates.
     */
    private void dispatchKeyPress(KeyboardKey key) {
        if (isSticky())
            dismissParentMiniKeyboard();

        KeyboardLayout  keyBoard = this.keyboard;
        if (keyBoard == null)
            return;
        if (suggestionMode && keyBoard.getActionListener() != null)
            keyBoard.getActionListener().onTextCommit(key.label);
        else
            keyBoard.onKey(key, false, -200.0F, -200.0F, null);


    }

    /**
     * Places keys using widths that layoutRow has already set. A key's left is left padding + row
     * offset + widths of earlier keys + (index + 1) key spaces. Example: keySpace 4, no padding or
     * offset, two keys 100 wide: lefts 4 and 108. A row's top is top padding + heights of earlier
     * rows + (index + 1) row spaces.
     */
    private void layoutKeys() {

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        float yPos = 0, xPos, keyHeight;
        float yOffset = paddingTop;

        for (int i = 0; i < keyboard.getRows().size(); i++) {

            KeyboardRow row = keyboard.getRow(i);
            KeyboardKey[] keys1 = row.keys;
            // For mini rows this call also raises the keyHeight field, so heights can differ
            // between rebuilds.
            keyHeight = rowHeightFor(row);
            yPos = yOffset + (i * rowSpace) + rowSpace;
            xPos = 0;
            float offset = row.offset;
            for (int j = 0; j < keys1.length; j++) {
                KeyboardKey key = keys1[j];
                key.left = paddingLeft + offset + (j * keySpace) + xPos + keySpace;
                key.top = yPos;
                key.height = keyHeight;

                xPos += key.width;
            }

            // Accumulates the per-row height that rowHeightFor returned, not the field, so a mini
            // row takes less vertical space.
            yOffset += keyHeight;
        }

    }

    /**
     * Asks the parent view {@link KeyboardViewBase} to dismiss its mini keyboard.
     */
    private void dismissParentMiniKeyboard() {
        if (parentView != null) {
            parentView.dismissMiniKeyboard(true);
        }
    }

    /**
     * Recreates the bitmap when none exists or bitmapDirty is set, at least 1 by 1 so a view that
     * has not been laid out still gets a valid bitmap. It then clears and redraws every key only
     * when needsRedraw is set.
     */
    private void refreshBuffer() {

        // if anything has changed from renders size create a new one
        if (buffer == null || bitmapDirty) {

            if (buffer == null || bitmapDirty || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {

                buffer = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(buffer);
                // A new buffer is empty, so the keys are drawn into it again.
                needsRedraw = true;
            }

            bitmapDirty = false;
        }

        // Without a layout the buffer stays blank.
        if (keyboard == null) {
            return;
        }

        if (needsRedraw) {
            // CLEAR mode wipes old key pixels to full transparency before the keys are drawn
            // again.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawKeys(bitmapCanvas);
            needsRedraw = false;
        }

    }


    /**
     * Works on the last row, which holds the first popup keys because buildKeyboard prepends rows.
     * Example with A B C D E: type 0 swaps index 0 and index 2, giving C B A D E. Type 0 skips
     * rows of fewer than three keys. After either change the layout is rebuilt and the detector's
     * key array becomes the view's keys.
     */
    private void applyCenterType() {

        // apply the centerType
        if (keyboard == null)
            return;

        // Assumes the layout has at least one row.
        KeyboardRow lastRow = keyboard.getRow(keyboard.getRowCount() - 1);

        // 0: swap the first key with the center key, 1: reverse the row
        if (centerType == 0 && reversible && (lastRow.keys != null && lastRow.keys.length >= 3)) {

            KeyboardKey temp = lastRow.keys[0];
            int center = lastRow.keys.length / 2;
            lastRow.keys[0] = lastRow.keys[center];
            lastRow.keys[center] = temp;

            bitmapDirty = true;
            rebuildLayout();

            keys = keyDetector.computeKeys(keyboard, null);


        } else if (centerType == 1 && reversible) {
            lastRow.setReversed(reversible);

            bitmapDirty = true;
            rebuildLayout();

            keys = keyDetector.computeKeys(keyboard, null);


        }

    }

    /**
     * Returns without change on a null skin. Text size is a percentage of keyHeight: 64 in
     * suggestion mode, otherwise the skin's TextSizePortrait, never below 12 sp. Example:
     * keyHeight 150 px at 40 percent gives 60 px, and multi-character labels use 60 / 1.3, about
     * 46 px. A non-zero popupKeyBgColor wins over the drawable or resource background.
     */
    private void setUpTheme(Skin skin) {

        // need to ensure skin of non null

        if (skin == null)
            return;

        this.skin = skin;

        keySpace = GeezUiUtils.dpToPx(2f, getResources());
        rowSpace = GeezUiUtils.dpToPx(1f, getResources());

        textColor = skin.popupTextColor;

        textPaint.setColor(textColor);
        if (fontData != null)
            textPaint.setTypeface(FynGeezApp.getTypeface(getContext().getApplicationContext(), fontData.fontName));

        textPaint.setAntiAlias(true);
        labelPaint.setColor(textColor);

        if (suggestionMode)
            textSize = (keyHeight * 64) / 100;
        else
            textSize = (keyHeight * this.skin.TextSizePortrait) / 100;

        textSize = Math.max(GeezUiUtils.spToPx(12, getResources()), textSize);

        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(GeezUiUtils.dpToPx(1.5f, getResources()));
        textPaint.setTextSize(textSize);

        labelPaint.setTextSize(textSize / 1.3f);

        keyBackground = getResources().getDrawable(R.drawable.minikeyboard_normal);

        separatorPaint.setColor(GeezUiUtils.withAlpha(textColor, 30));

        if (skin.popupKeyBgColor != 0)
            setBackgroundColor(skin.popupKeyBgColor);
        else {
            if (skin.external)
                setBackgroundDrawable(skin.getDrawable(ResourceKeys.MINI_KEYBOARD_BG));
            else
                setBackgroundResource(skin.popUpKeyBgResId);
        }

    }

    /**
     * Replaces the source key, locale and theme, then rebuilds the rows. centerType is reset to 0
     * but not applied, so the last row is reordered only when setCenterType is called.
     */
    public void setKeys(KeyboardKey popupKey, Skin skin, Locale locale) {

        this.popupKey = popupKey;
        this.locale = locale;
        this.skin = skin;
        centerType = 0;
        setUpTheme(this.skin);
        buildKeyboard();
        requestLayout();
    }


    /**
     * Runs from every constructor; the full constructor sets skin and popupKey first, so only that
     * one builds rows here.
     */
    protected void initView() {
        closeKey = new KeyboardKey(10060);
        closeKey.label = "\u274c";
        closeKey.sendsLabel = true;
        closeKey.keyCode = 10060;
        slideAllowance = getResources().getDimension(R.dimen.mini_keyboard_slide_allowance);
        keyDetector = new ProximityKeyDetector(slideAllowance);
        pointerPositions = new SparseArray<>();

        textPaint = new Paint();
        labelPaint = new Paint();
        linePaint = new Paint();

        if (skin == null)
            skin = new Skin();

        linePaint.setAntiAlias(true);


        setUpTheme(skin);

        buildKeyboard();

    }


    /**
     * Splits popupKeys into balanced rows: rows = ceil(len / maxPerRow), cols = ceil(len / rows).
     * Example: 11 keys with maxPerRow 8 give 2 rows and cols 6, so the first row built takes keys
     * 0 to 5 and the second keys 6 to 10. Each row is inserted at index 0, so the first keys end
     * up in the last, bottom row.
     */
    protected void buildKeyboard() {
        if (popupKey == null ||
                popupKey.popupKeys == null ||
                popupKey.popupKeys.length == 0)
            return;


        Logger.debug("MiniKB", "Keys:" + popupKey.popupKeys.length);
        ArrayList<KeyboardRow> keyboardRows = new ArrayList<>();

        KeyboardKey[] array = popupKey.popupKeys;


        int len = array.length;

        // Multi-character sendsLabel keys limit rows to 5 keys and make the rows fit the width.
        boolean multiple = hasMultiCharKey(array);

        // Suggestion mode takes its column count from an integer resource; multi-character labels
        // cap rows at 5 keys.
        int maxPerRow = suggestionMode ? getResources().getInteger(R.integer.more_suggestions_column) : (multiple ? 5 : maxKeys);

        int remainder = len % maxPerRow;

        // Together with the remainder check below this is a ceiling division; len at or under
        // maxPerRow always gives one row.
        int maxRows = len > maxPerRow ? popupKey.popupKeys.length / maxPerRow : 1;

        if (remainder > 0 && len > maxPerRow)
            maxRows += 1;


        int cols;
        if (maxRows < 2)
            cols = popupKey.popupKeys.length;
        else
            cols = (popupKey.popupKeys.length / maxRows) + ((popupKey.popupKeys.length % maxRows > 0) ? 1 : 0);


        for (int j = 0; j < maxRows; j++) {

            // create a new row
            KeyboardRow row = new KeyboardRow();
            // FIT alignment makes layoutRow stretch the keys to the view width.
            row.alignment = multiple || suggestionMode ? RowAlignment.ROW_ALIGNMENT_FIT : RowAlignment.ROW_ALIGNMENT_NORMAL;

            int left = j * cols;
            int right = left + cols;

            // A row whose slice runs past the end takes only the keys that are left.
            if (left < len && right > len) {

                int unUsed = len - left;

                if (unUsed < 1)
                    break;

                KeyboardKey[] rowKeys = new KeyboardKey[unUsed];

                for (int i = 0; i < unUsed; i++) {
                    rowKeys[i] = popupKey.popupKeys[left + i];
                }

                row.setKeys(rowKeys);

            } else if (left < len && right <= len) {

                KeyboardKey[] rowKeys = new KeyboardKey[cols];

                for (int i = 0; i < cols; i++) {
                    rowKeys[i] = popupKey.popupKeys[left + i];
                }

                row.setKeys(rowKeys);
            } else
                break;


            // add row to list
            keyboardRows.add(0, row);


        }

        setKeyboard(KeyboardLayout.createKeyboard(keyboardRows, locale));


    }


    /**
     * Widths must come before positions, since layoutKeys sums widths; the detector is then
     * recomputed for the new bounds. layoutRow reads the measured width, so before the first
     * measure CENTER and FIT rows are sized against zero, and onSizeChanged runs this again.
     */
    public void rebuildLayout() {
        if (keyboard == null)
            return;

        for (KeyboardRow row : keyboard.getRows())
            layoutRow(row);

        layoutKeys();

        keyDetector.computeKeys(keyboard, null);

    }


    public float getKeyHeight() {
        return keyHeight;
    }


    public float getKeyWidth() {
        return keyWidth;
    }

    public float getKeyspace() {
        return keySpace;
    }


    public int getMAX_NUM_KEYS() {
        return maxKeys;
    }

    public KeyboardLayout getMiniKeyboard() {
        return keyboard;
    }


    public float getRowSpace() {
        return rowSpace;
    }

    /**
     * Hardware-accelerated canvases get every key drawn directly each frame; software canvases get
     * the cached bitmap, refreshed only when it is missing or bitmapDirty is set.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }

        if (canvas.isHardwareAccelerated()) {
            drawKeys(canvas);
            return;
        }

        if (buffer == null || bitmapDirty) {
            refreshBuffer();
        }
        canvas.drawBitmap((buffer), 0, 0, null);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * FIT, CENTER and WIDE_EXTREMES widths depend on the view width, so the layout is redone after
     * each size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        rebuildLayout();
    }

    /**
     * Returns false when the action index is out of range or the touch lies beyond the slide
     * allowance; every other event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        int pointerIndex = e.getActionIndex();
        final int action = e.getActionMasked();

        if (invalidKey) {

            // on invalid key, only a release goes on
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP)
                return true;

            dismissParentMiniKeyboard();
        }


        if ((pointerIndex) >= e.getPointerCount())
            return false;

        pointerId = e.getPointerId(pointerIndex);
        final float x = e.getX(pointerIndex);
        final float y = e.getY(pointerIndex);
        final long eventTime = e.getEventTime();

        // The allowance is 1.5 times the smaller key dimension; for example, keys of 76 by 112 px
        // allow 114 px. Touches beyond it return false and dismiss the parent's mini
        // keyboard.
        float slideAllowance = (float) (Math.min(keyHeight, keyWidth) * 1.5);

        // A non-sticky view also dismisses on a slide past its right edge; a sticky one dismisses
        // only on the other three sides.
        if ((!isSticky() && x > getMeasuredWidth() + slideAllowance) ||
                x < -slideAllowance ||
                y < -slideAllowance ||
                y > getMeasuredHeight() + slideAllowance) {
            dismissParentMiniKeyboard();
            return false;
        }

        // Clamps into the padded area so touches in the allowance band still map to edge keys.
        // Example: padding 8 and width 400 turn x = -20 into 8 and x = 430 into 392.
        float touchX = x < getPaddingLeft() ? getPaddingLeft() : x;
        float touchY = y < getPaddingTop() ? getPaddingTop() : y;
        touchX = touchX > getWidth() - getPaddingRight() ? getWidth() - getPaddingRight() : touchX;
        touchY = touchY > getHeight() - getPaddingBottom() ? getHeight() - getPaddingBottom() : touchY;

        // While locked only down and cancel get through; onPointerDown clears the lock.
        if (touchLocked && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_CANCEL)
            return true;

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                onPointerDown(touchX, touchY, pointerId, eventTime);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(touchX, touchY, pointerId, eventTime);
                break;

            case MotionEvent.ACTION_MOVE:
                onPointerMove(touchX, touchY, pointerId, eventTime);
                break;

            case MotionEvent.ACTION_UP:
                onPointerUp(touchX, touchY, pointerId, eventTime);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(touchX, touchY, pointerId, eventTime);
                break;

            case MotionEvent.ACTION_CANCEL:
                dismissParentMiniKeyboard();
                break;
        }

        return true;
    }


    /**
     * Applied at once to the current layout; type 0 is its own inverse, so calling it twice with 0
     * restores the original order.
     */
    public void setCenterType(int type) {
        centerType = type;
        applyCenterType();
    }

    public void setEmojiDisabled(boolean emojiDisabled) {
        this.emojiDisabled = emojiDisabled;
    }

    /**
     * Applies the font to both paints and schedules a redraw with postInvalidate, which may be
     * called off the UI thread.
     */
    public void setFontData(FontData keyData) {

        this.fontData = keyData;

        if (textPaint != null && fontData != null) {
            GeezUiUtils.applyFontToPaint(getContext(), textPaint, fontData, null, true);
            GeezUiUtils.applyFontToPaint(getContext(), labelPaint, fontData, null, true);
            postInvalidate();
        }
    }

    public void setInvalidKey(boolean invalidKey) {
        this.invalidKey = invalidKey;
    }


    /**
     * Text sizes are not recomputed here; setUpTheme and setSuggestionMode read the height current
     * when they run.
     */
    public void setKeyHeight(float height) {
        this.keyHeight = height;

    }

    public void setKeyWidth(float width) {

        keyWidth = width;
    }

    /**
     * Attaches a keyboard to this view. The keyboard can be switched at any
     * time and the view will re-layout itself to accommodate the keyboard.
     *
     * @param keyboard the keyboard to display in this view
     * @see KeyboardLayout
     */
    public void setKeyboard(KeyboardLayout keyboard) {

        // The argument must not be null, since equals is called on it. An equal layout is ignored,
        // so setting the same one again resets nothing.
        if (keyboard.equals(this.keyboard))
            return;

        keys = keyboard.getKeys();

        // Detaches the old layout from this view's callbacks and listener before switching.
        if (this.keyboard != null) {
            this.keyboard.setListener(null);
            this.keyboard.setActionListener(null);
        }


        // Drops pointers tracked on the old layout so a later release cannot act on stale
        // positions.
        pointerPositions.clear();
        bitmapDirty = true;
        this.keyboard = keyboard;
        this.keyboard.clearSavedState();
        // The view receives the layout's EmojiCallback calls (clear, setCandidate, setCandidates),
        // which redraw keys.
        this.keyboard.setListener(this);
        if (this.keyboard != null)
            this.keyboard.setActionListener(actionListener);

        rebuildLayout();

        bitmapDirty = true;
        needsRedraw = true;
        invalidate();


    }

    public void setKeyspace(float spacing) {
        this.keySpace = spacing;

    }

    public void setMAX_NUM_KEYS(int number) {
        this.maxKeys = number;
    }

    public void setMoreSuggestionViewWidth(float width) {
        moreSuggestionWidth = width;
    }

    /**
     * Register a listener to receive callbacks when a key is pressed.
     *
     * @param listener the listener to attach
     */
    public void setOnKeyboardActionListener(OnGeezKeyListener listener) {
        // Also pushed to the current layout; a layout set later receives it in setKeyboard.
        actionListener = listener;

        if (keyboard != null)
            keyboard.setActionListener(actionListener);


    }


    public void setRowSpace(float space) {
        this.rowSpace = space;

    }

    /**
     * Takes effect as each key is next drawn; no redraw is requested here.
     */
    public void setShifted(boolean shifted) {
        this.shifted = shifted;


    }

    /**
     * When sticky, a key press dismisses the parent's mini keyboard and
     * touches right of the view do not dismiss it.
     *
     * @param sticky whether the view is sticky
     */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * The floor here is 14 sp against 12 sp in setUpTheme, and labelPaint keeps its size. Rows are
     * not rebuilt, so row counts and alignment follow the new mode only after the next
     * buildKeyboard.
     */
    public void setSuggestionMode(boolean suggestionMode) {
        this.suggestionMode = suggestionMode;

        if (this.suggestionMode)
            textSize = (keyHeight * 64) / 100;
        else
            textSize = (keyHeight * skin.TextSizePortrait) / 100;

        textSize = Math.max(GeezUiUtils.spToPx(14, getResources()), textSize);
        textPaint.setTextSize(textSize);

    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }


    /**
     * Ignored for pointers without a down. With no valid nearest key the pointer entry is kept.
     * Otherwise the previous key is unpressed, and the key under the release is redrawn and
     * dispatched, so sliding from one key to another sends the key where the finger lifts.
     */
    private void onPointerUp(float x, float y, int pointerId, long eventTime) {

        PointF pos = pointerPositions.get(pointerId);
        if (pos != null) {
            pos.x = x;
            pos.y = y;
        } else
            return;

        int keyIndex = keyDetector.getNearestKey(x, y, null);
        if (!isValidKeyIndex(keyIndex))
            return;


        KeyboardKey key = keys[keyIndex];


        if (currentKey != null && currentKey != key) {
            currentKey.pressed = false;
            invalidateKey(currentKey);
        }

        pointerPositions.remove(pointerId);
        currentKey = key;

        // Because onPointerDown stores a fresh placeholder in previousKey, the first release after
        // a down always takes the else branch.
        if (previousKey == currentKey)
            holdTime += eventTime - lastEventTime;
        else {
            previousKey = currentKey;
            currentKey = key;
            holdTime = 0;
        }

        if (key != null) {
            key.pressed = false;
            invalidateKey(key);
        }
        dispatchKeyPress(key);

        currentKey = null;

    }

    public boolean isSuggestionMode() {
        return suggestionMode;
    }

    /**
     * Only keys that send their label and have labels longer than one character count.
     */
    private boolean hasMultiCharKey(KeyboardKey[] array) {
        for (KeyboardKey key : array)
            if (key.label != null && key.sendsLabel && key.label.length() > 1)
                return true;

        return false;

    }

    /**
     * Stores the pointer even when no key is near, so later moves and the release can still pick
     * one. Otherwise resets lock, hold time and previousKey, presses the nearest key, redraws it
     * and reports its code through onPress.
     */
    private void onPointerDown(float x, float y, int pointerId, long eventTime) {

        PointF pos = new PointF();
        pos.x = x;
        pos.y = y;

        pointerPositions.put(pointerId, pos);

        int keyIndex = keyDetector.getNearestKey(x, y, null);
        if (!isValidKeyIndex(keyIndex))
            return;

        KeyboardKey key = keys[keyIndex];
        if (currentKey != null && currentKey != key) {
            currentKey.pressed = false;
            invalidateKey(currentKey);
        }

        touchLocked = false;
        holdTime = 0;
        previousKey = new KeyboardKey(emptyKeyCode);
        currentKey = key;
        currentKey.pressed = true;
        invalidateKey(currentKey);
        downTime = eventTime;
        lastEventTime = downTime;

        if (currentKey != null && actionListener != null)
            actionListener.onPress(currentKey.getCode());

    }

    /**
     * Key size is 38 by 56 dp in pixels; skin, locale and popupKey are set before initView so it
     * themes with this skin and builds the rows at once.
     */
    public MiniKeyboardView(Context context, KeyboardKey key, Skin skin, Locale locale, float keyWidth, float keyHeight, KeyboardViewBase parentView) {
        super(context);

        this.parentView = parentView;
        popupKey = key;
        this.keyWidth = GeezUiUtils.dpToPx(38f, getResources());
        this.keyHeight = GeezUiUtils.dpToPx(56f, getResources());
        this.skin = skin;
        this.locale = locale;

        separatorPaint.setColor(Color.parseColor("#42ffffff"));


        initView();

    }

    /**
     * Moves the pressed highlight to the nearest key and records the event time used for holdTime.
     */
    private void onPointerMove(float x, float y, int pointerId, long eventTime) {

        PointF pos = pointerPositions.get(pointerId);
        if (pos != null) {
            pos.x = x;
            pos.y = y;
        } else
            return;


        int keyIndex = keyDetector.getNearestKey(x, y, null);
        if (!isValidKeyIndex(keyIndex))
            return;

        KeyboardKey key = keys[keyIndex];
        if (currentKey != null && currentKey != key) {
            currentKey.pressed = false;
            invalidateKey(currentKey);
        }


        currentKey = key;
        if (currentKey != null) {
            currentKey.pressed = true;
            invalidateKey(currentKey);
        }
        lastEventTime = eventTime;

    }

    /**
     * Sets key widths and the row offset by alignment; a key with scale -1 in a CENTER or NORMAL
     * row switches the row to FIT. In FIT, fixed keys get scale times keyWidth, and the last scale
     * -1 key takes the leftover width. Without one, the leftover minus one keySpace is split
     * evenly, skipped when not positive. Example: width 400, no padding, keySpace 4, three keys of
     * 100: used 316, leftover 80, each key grows by about 26.7.
     */
    private void layoutRow(KeyboardRow row) {

        if (row.alignment == RowAlignment.ROW_ALIGNMENT_CENTER) {

            int rowWidth = 0;

            for (int i = 0; i < row.keys.length; i++) {

                KeyboardKey key = row.keys[i];

                // redirect the row to 'fit' alignment if there is any [key] with scale set to -1
                if (key.scale == -1) {
                    row.alignment = RowAlignment.ROW_ALIGNMENT_FIT;
                    // The recursive FIT pass sets every width in the row, so this loop stops.
                    layoutRow(row);
                    break;
                }

                key.width = key.scale * keyWidth;
                rowWidth += key.width;

            }

            // One gap per key plus one trailing gap, matching layoutKeys.
            rowWidth += (row.keys.length + 1) * keySpace;

            row.offset = (getMeasuredWidth() - rowWidth - getPaddingLeft() - getPaddingRight()) / 2;

        } else if (row.alignment == RowAlignment.ROW_ALIGNMENT_FIT) {

            row.offset = 0;

            int rowLimt = 0;
            int index = -1;
            KeyboardKey customScaleKey = null;

            for (int i = 0; i < row.keys.length; i++) {

                KeyboardKey key = row.keys[i];

                if (key.scale == -1) {
                    index = i;
                    customScaleKey = key;

                } else {
                    key.width = key.scale * keyWidth;
                    // Summed into an int, so fractional widths are dropped from the total.
                    rowLimt += key.width;
                }

            }

            rowLimt += (row.keys.length + 1) * keySpace;

            float remainder = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - rowLimt;

            if (index > -1 && customScaleKey != null) {

                customScaleKey.width = remainder;
                row.keys[index] = customScaleKey;

            } else {

                remainder -= keySpace;
                remainder /= row.keys.length;

                if (remainder <= 0)
                    return;


                for (int i = 0; i < row.keys.length; i++)
                    row.keys[i].width += remainder;

            }

        } else if (row.alignment == RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES) {

            row.offset = 0;

            int rowWidth = 0;

            for (int i = 0; i < row.keys.length; i++) {

                KeyboardKey key = row.keys[i];
                key.width = key.scale * keyWidth;
                rowWidth += key.width;

            }

            rowWidth += (row.keys.length + 1) * keySpace;

            // Half of the leftover width goes to the first key and half to the last; this branch
            // reads the current width, not the measured one.
            float remainder = (getWidth() - rowWidth - getPaddingLeft() - getPaddingRight()) / 2;

            KeyboardKey widestKey = row.keys[0];
            widestKey.width += remainder;
            row.keys[0] = widestKey;

            widestKey = row.keys[row.keys.length - 1];
            widestKey.width += remainder;
            row.keys[row.keys.length - 1] = widestKey;

        } else//  NORMAL

            for (int i = 0; i < row.keys.length; i++) {

                KeyboardKey key = row.keys[i];

                if (key.scale == -1) {
                    row.alignment = RowAlignment.ROW_ALIGNMENT_FIT;
                    layoutRow(row);
                    break;
                }

                // Single-character labels use scale times keyWidth and longer ones their measured
                // label width; keys with null labels keep their previous width.
                if (key.label != null && key.label.length() == 1)
                    key.width = key.scale * keyWidth;
                else if (key.label != null && key.label.length() > 1) {
                    key.width = customKeyWidth(key);
                }
            }


    }

    public MiniKeyboardView(Context context, AttributeSet as) {
        super(context, as);
        initView();
    }

    /**
     * Function to draw all the keys of a layout
     */
    private void drawKeys(Canvas canvas) {

        if (keyboard == null || keyboard.getRows() == null || canvas == null)
            return;

        final int rowCount = keyboard.getRows().size();
        for (int j = 0; j < rowCount; j++) {

            KeyboardRow row = keyboard.getRow(j);

            if (row == null || row.keys == null)
                continue;

            final int keyCount = row.keys.length;

            for (int i = 0; i < keyCount; i++) {

                drawKey(canvas, row.keys[i]);

            }
        }

    }

    /**
     * Mini rows return 75 percent of the current height and also raise the keyHeight field by a
     * quarter divided by (rows - 1). Example: 4 rows at 120 set the field to 130 and return 90.
     * Candidate rows return 88 percent.
     */
    private float rowHeightFor(KeyboardRow row) {


        float keyHeight = this.keyHeight;

        if (row.rowType == RowType.ROW_TYPE_MINI) {
            // a mini row also grows the view's key height
            this.keyHeight = (float) (keyHeight + (0.25 * keyHeight) / (keyboard.getRows().size() - 1));
            keyHeight = keyHeight * 0.75f;

        } else if (row.rowType == RowType.ROW_TYPE_CANDIDATE)
            keyHeight *= 0.88f;

        return keyHeight;
    }

    /**
     * Redraws the given key into the bitmap buffer and invalidates its bounds.
     */
    public void invalidateKey(KeyboardKey key) {

        if (key == null)
            return;

        drawKey(bitmapCanvas, key);
        invalidate(key.getBounds());

    }

    /**
     * mutate keeps the colour filter from reaching other drawables loaded from the same resource.
     */
    @SuppressWarnings("deprecation")
    public Drawable tintDrawable(Resources resources, int drawableId, int color) {

        final Drawable drawable = resources.getDrawable(drawableId);
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Takes the widest row, where each key counts keyWidth + keySpace, or for multi-character
     * labels its label width if larger, then adds two key spaces and horizontal padding. Example:
     * keyWidth 100, keySpace 4, five single-character keys, no padding: 520 + 8 = 528.
     */
    private int measureWidth(int w) {

        Rect mPadding = new Rect();
        keyBackground.getPadding(mPadding);

        if (suggestionMode && moreSuggestionWidth > 0)
            return resolveMeasuredSize(w, (int) moreSuggestionWidth);

        if (keyboard == null || keyboard.getRowCount() <= 0)
            return resolveMeasuredSize(w, 0);

        // the widest row gives the width
        int rowWidth = 0, maxWidth = 0;
        KeyboardRow row;
        float x;


        for (int j = 0; j < keyboard.getRowCount(); j++) {

            row = keyboard.getRow(j);
            rowWidth = 0;


            for (int i = 0; row.keys != null && i < row.keys.length; i++) {

                KeyboardKey key = row.keys[i];

                if (key.label != null && key.label.length() > 1)
                    x = Math.max(customKeyWidth(key), keyWidth + keySpace);
                else
                    x = keyWidth + keySpace;

                rowWidth += x;
                maxWidth = rowWidth > maxWidth ? rowWidth : maxWidth;

            }

        }

        maxWidth += keySpace * 2 + getPaddingLeft() + getPaddingRight();

        return resolveMeasuredSize(w, maxWidth);
    }

    /**
     * Draws one key's background, then its icon or label, then suggestion-mode separators, inside
     * a save and restore pair.
     */
    private void drawKey(Canvas canvas, KeyboardKey key) {

        if (textPaint == null || canvas == null || key == null)
            return;


        // computes the draw bounds (for the key)
        Rect area = key.getBounds();
        canvas.save();

        if (!canvas.isHardwareAccelerated()) {
            // On software canvases the key area is clipped and cleared, so redrawing one key into
            // the buffer does not blend with its old pixels.
            canvas.clipRect(area, Region.Op.REPLACE);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR); // clear background
        }


        Drawable drawable = keyBackground;
        drawable.setBounds(key.getBounds());

        // draw background in bounds of the Drawable with the according state
        Rect mPadding = new Rect();
        drawable.getPadding(mPadding);
        float w = key.width - mPadding.left - mPadding.right;
        float h = key.height - mPadding.top - mPadding.bottom;


        // The shared background shows the pressed or normal state; a pressed key is inset by 5
        // percent of its inner size, or by the view padding when the skin uses a small selector.
        if (key.pressed)
            drawable.setState(KeyboardKey.pressedState);
        else
            drawable.setState(KeyboardKey.wildCardState);

        // a pressed key gets a smaller selector
        if (skin.smallSelector && key.pressed) {
            Rect rect = new Rect(key.getBounds());
            rect.inset(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
            drawable.setBounds(rect);
        } else if (key.pressed) {
            Rect rect = new Rect(key.getBounds());
            rect.inset((int) (w * 0.05f), (int) (h * 0.05f));
            drawable.setBounds(rect);
        }


        // draw background
        drawable.draw(canvas);


        // place its icon or label
        if (key.iconResId > 0) {


            // Icons are tinted with the popup text colour.
            Drawable icon = tintDrawable(getResources(), key.iconResId, textColor);
            Rect oldBounds = drawable.getBounds();

            Rect iconBounds = icon.getBounds();
            float leftInset = (w - icon.getIntrinsicWidth()) / 2f;
            float topInset = (h - icon.getIntrinsicHeight()) / 2f;

            if (leftInset < 0) {
                iconBounds.left -= leftInset;
                iconBounds.right += leftInset;
            }
            if (topInset < 0) {
                iconBounds.top -= topInset;
                iconBounds.bottom += topInset;
            }

            leftInset += key.left + mPadding.left;
            topInset += key.top + mPadding.top;


            Rect destinationRect = new Rect((int) leftInset, (int) topInset, (int) (leftInset + icon.getIntrinsicWidth()),
                    (int) (topInset + icon.getIntrinsicHeight()));

            icon.setBounds(destinationRect);
            icon.setBounds(iconBounds);

            icon.draw(canvas);

            // strike through a disabled voice (-71) or emoji (-42) key
            if (key.getCode() == -71 && !voiceEnabled) {

                canvas.drawLine(iconBounds.left + (iconBounds.width() / 6), iconBounds.bottom - (iconBounds.height() / 7)
                        , iconBounds.right - (iconBounds.width() / 6), iconBounds.top + (iconBounds.height() / 7), linePaint);

            } else if (key.getCode() == -42 && emojiDisabled) {

                canvas.drawLine(iconBounds.left + (iconBounds.width() / 6), iconBounds.bottom - (iconBounds.height() / 7)
                        , iconBounds.right - (iconBounds.width() / 6), iconBounds.top + (iconBounds.height() / 7), linePaint);

            }

        } else if (key.label != null) {

            Paint textPaint = null;
            if (key.label.length() > 1)
                textPaint = labelPaint;
            else
                textPaint = this.textPaint;

            // Repeatable keys use the skin's special key colour.
            if (key.repeatable)
                textPaint.setColor(skin.specialKeyTextColor);
            else
                textPaint.setColor(textColor);


            float textsize = textPaint.getTextSize();
            textBounds = new Rect();
            this.textPaint.getTextBounds("" + key.label, 0, key.label.length(), textBounds);
            float height = textPaint.getTextSize();
            float measureText = textPaint.measureText(key.label);

            // shrink text to fit in
            while (w > 0 && measureText > w && textPaint.getTextSize() > GeezUiUtils.spToPx(12, getResources())) {

                textPaint.setTextSize(textPaint.getTextSize() - 1);
                measureText = textPaint.measureText(key.label);

            }

            if (key.label.length() > 1)
                canvas.drawText(key.label, key.left + mPadding.left + ((w - measureText) / 2)
                        , key.top + ((h + height) / 2), textPaint);

            else if (key.label.length() == 1) {


                char textChar = Character.toUpperCase(key.label.charAt(0));
                String convert = key.label;

                // When shifted, only the first character, upper-cased, is drawn; the centring
                // still uses the width measured from the original label.
                if (shifted)
                    convert = textChar + "";


                canvas.drawText(convert, key.left + mPadding.left + ((w - measureText) / 2)
                        , key.top + ((h + height) / 2), textPaint);
            }

            // Restores the shared paint's base size so the next key starts from it.
            textPaint.setTextSize(textsize);
        }

        // A vertical separator is drawn only for keys at least half a width from the left edge,
        // and a horizontal one only for keys below the first row.
        if (suggestionMode && key.left >= key.width / 2)
            canvas.drawLine(key.left, key.top, key.left, key.top + keyHeight, separatorPaint);

        if (suggestionMode && key.top >= key.height / 2)
            canvas.drawLine(key.left, key.top, key.left + keySpace + key.width, key.top, separatorPaint);

        canvas.restore();
    }

    public MiniKeyboardView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        initView();
    }

    /**
     * Width is the label measured with labelPaint plus a third of keyWidth. Example: a 90 px label
     * with keyWidth 120 gives 130.
     */
    private float customKeyWidth(KeyboardKey key) {
        if (key != null) {
            float measureText = labelPaint.measureText(key.label);
            measureText += keyWidth / 3f;

            return measureText;
        }

        Logger.error("MiniKeyboard", " getCustomKeywidth(): key param is null");
        return 0;
    }

    /**
     * A shown sticky popup (the suggestion grid) closes when the main keyboard is touched.
     */
    public boolean shouldDismiss() {
        return isSticky() && isShown();
    }

    /**
     * Takes the padding from the rect; null keeps the current padding.
     */
    public void applyPadding(Rect padding) {
        if (padding != null) {
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * The layout asked to clear, so widths, positions and the detector are recomputed.
     */
    @Override
    public void clear() {

        rebuildLayout();

    }

    @Override
    public void setCandidate(KeyboardKey key) {

        invalidateKey(key);
    }

    @Override
    public void setCandidates(ArrayList<KeyboardKey> array) {

        if (array == null)
            return;

        for (KeyboardKey key : array)
            invalidateKey(key);
    }

    @Override
    public void onRowUpdate(KeyboardRow row) {
    }

    /**
     * Rows times (keyHeight + rowSpace), minus one rowSpace, plus vertical padding; 100 without a
     * layout. Example: 2 rows, keyHeight 150, rowSpace 3, no padding: 303.
     */
    private int measureHeight(int heightMeasureSpec) {

        float keyHeight = 0;

        if (keyboard != null)
            keyHeight = (keyboard.getRowCount() * (this.keyHeight + rowSpace)) - rowSpace
                    + getPaddingBottom() + getPaddingTop();
        else
            keyHeight = 100;

        return resolveMeasuredSize(heightMeasureSpec, (int) keyHeight);
    }

    /**
     * Resolve the size providing its constraint
     *
     * @param measureSpec : to check
     * @param desire      : is the intended size
     */
    private int resolveMeasuredSize(int measureSpec, int desire) {

        int size = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);

        switch (mode) {

            case MeasureSpec.AT_MOST:
                desire = Math.min(desire, size);
                break;

            case MeasureSpec.EXACTLY:
                desire = size;
                break;

            default:
                //UNSPECIFIED
        }

        return desire;
    }

    /**
     * Affects only later applyCenterType calls; the current row order stays as it is.
     */
    public void setReversible(boolean reversible) {
        this.reversible = reversible;
    }

}
