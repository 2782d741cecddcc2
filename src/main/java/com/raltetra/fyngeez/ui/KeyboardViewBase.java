/*
 * Draws a keyboard layout's keys, labels, sub-labels and icons, and turns touch input into key
 * presses, previews, long-press mini keyboards and space-bar swipes. Setters for layout, skin,
 * font or size mark state stale. onDraw then runs recomputeLayout for sizes and rebuildKeyLayout
 * for row widths, key positions and the detector's key grid. After that, drawKeys paints all keys
 * or only dirty ones, into an offscreen bitmap when the canvas is not hardware accelerated.
 * Touches pass the GestureDetector, then the open mini keyboard, then one PointerTracker per
 * pointer id, with a PointerQueue keeping press order; delayed work runs on uiHandler and
 * LongPressHandler.
 */
package com.raltetra.fyngeez.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.AttrIds;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.LanguageSelector;
import com.raltetra.fyngeez.PreviewView;
import com.raltetra.fyngeez.candidate.EmojiCallback;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.gesture.GestureOverlay;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.raltetra.fyngeez.utils.IndexedBuffers;
import com.raltetra.fyngeez.utils.KeyPreviewManager;
import com.raltetra.fyngeez.utils.TextMetrics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * As the layout's listener and the trackers' callback, it receives row, key and candidate changes,
 * which become dirty keys for the next draw, and key-down and key-state events, which become
 * previews. It is also the GestureDetector's listener, used for space-bar scrolling.
 */
public class KeyboardViewBase extends View
        implements GestureDetector.OnGestureListener, EmojiCallback, Refreshable, PointerTracker.TrackerCallback, KeyboardMarker {

    /**
     * Icons keyed by drawable resource id, filled lazily by drawKey and showPreview. setSkin and
     * releaseResources detach their callbacks and empty it, so icons tinted for one skin are
     * rebuilt for the next.
     */
    private final SparseArray<Drawable> iconCache;

    public ViewConfiguration viewConfiguration;
    /**
     * When false, showPreview returns early only for keys with neither popup keys nor output text;
     * locked keys still open a mini keyboard, anchored to a rectangle synthesized above the key.
     */
    private boolean previewEnabled;

    /**
     * Handed to the layout, to the mini keyboard and to each PointerTracker when it is created;
     * trackers already stored in pointers keep the listener they were created with.
     */
    private OnGeezKeyListener keyListener;

    /**
     * Styled attributes obtained in the constructor and passed to every PointerTracker and to the
     * GestureOverlay built in init.
     */
    private TypedArray styledAttributes;

    /**
     * The height of the mini keyboard keys
     */
    private float miniRowHeight;

    /**
     * Indicates whether the suggestion pop-up is shown below the keyboard
     */
    private boolean suggestionBottom;

    /**
     * The keyboard layout to be drawn
     */
    private KeyboardLayout keyboard;

    /**
     * The canvas for the offscreen keyboard bitmap
     */
    private Canvas offscreenCanvas;

    /**
     * One holder shared by all trackers created in getOrCreatePointer.
     */
    private final PointerTracker.KeyIndexHolder keyIndexHolder;
    /**
     * Trackers by MotionEvent pointer id, created on first use by getOrCreatePointer;
     * rebuildKeyLayout hands the new key grid to every stored tracker.
     */
    private final SparseArray<PointerTracker> pointers;

    /**
     * Offscreen buffer used when the canvas is not hardware accelerated
     */
    private Bitmap offscreenBitmap;

    /**
     * Used for initial and full redraw of keys
     */
    private boolean fullRedrawNeeded;

    /**
     * Used when we have to redraw individual keys.
     */
    private HashSet<KeyboardKey> dirtyKeys;

    /**
     * Area used when redrawing partial keys .... redraw only what's inside this rectangle
     */
    private Rect dirtyRegion;

    /**
     * Whether a full draw of the keys has been done
     */
    private boolean hasDrawn;

    /**
     * Set by markDirty and cleared at the end of drawKeys; while it is set, onDraw recomputes
     * sizes before painting.
     */
    private boolean needsRedraw;

    /**
     * Whether the key positions are up to date
     */
    private boolean dynamicsValid;

    /**
     * While set, onTouchEvent swallows every event and clears previews; rebuildKeyLayout and a
     * full drawKeys pass clear it.
     */
    private boolean rebuildPending;

    /**
     * Main label and sub-label sizes in pixels, derived in computeDimensions; a labelTextSize
     * below 1 tells drawKey that sizes have not been computed yet.
     */
    private float labelTextSize, subLabelSize;

    /**
     * Width of a key with scale 1: the width left after spacing in the widest row, divided by that
     * row's key count. layoutRow multiplies it by each key's scale.
     */
    public float keyWidth;
    public float rowHeight;
    /**
     * Horizontal gap between keys, a skin percentage of the view width.
     */
    public float keySpacing;
    /**
     * A tenth of the free row width; character previews are at least 1.2 times this wide, plus
     * background padding.
     */
    private float popupMinWidth;
    /**
     * Vertical gap between rows, a skin percentage of the view height, scaled by 1.2 or 0.8 by row
     * count in computeDimensions.
     */
    public float rowSpacing;

    /**
     * labelPaint draws ordinary labels and, in drawStripes, the stripes; specialLabelPaint draws
     * labels of repeatable keys; subTextPaint draws sub-labels and popup hints.
     */
    private Paint labelPaint, subTextPaint, specialLabelPaint;

    private int normalKeyTextColor, subTextColor;

    /**
     * Key backgrounds: drawKey uses spaceDrawable only for the space key under a material-space
     * skin, specialKeyDrawable for repeatable keys and normalKeyDrawable for the rest.
     */
    private Drawable normalKeyDrawable, specialKeyDrawable, spaceDrawable;

    /**
     * Flat key array from the key detector. Trackers and keyAt address keys by index into it, so
     * it is replaced whenever keys are repositioned.
     */
    private KeyboardKey[] keyGrid;

    /**
     * Number of rows; rebuildKeyLayout and drawStripes index firstKeyOfRow, which has seven slots,
     * up to this count.
     */
    private int rowCount;

    /**
     * Maps touch points to keys; created in init with the mini-keyboard slide allowance and shared
     * by all trackers.
     */
    private KeyDetector keyDetector;

    // first key of each row, used for drawing the stripes
    private KeyboardKey[] firstKeyOfRow;

    /**
     * Backing array returned by getLocationInWindow(); every call overwrites it, so a caller that
     * keeps the result sees later updates.
     */
    private int[] locationCache;

    /**
     * keyPadding is refilled from each key's background in drawKey and then used to place that
     * key's label, icon and sub-label. backgroundPadding is read from the view background and
     * narrows the space layoutRow and positionKeys give to rows.
     */
    private Rect keyPadding, iconBounds, backgroundPadding;

    /**
     * Read from resources in init and passed to trackers along with the key grid.
     */
    private float hysteresisDistance;

    /**
     * The square of the swipe threshold
     */
    private int swipeThreshold;

    /**
     * Passed to the layout's setSuggestions before showKeyCharPreview sends its key.
     */
    private List<Integer> activeKeyCodes;

    /**
     * When false, drawKey strikes through the popup hint icon of a key whose first popup key has
     * code -71.
     */
    private boolean voiceEnabled;

    /**
     * Resource vertical correction added to the key detector's offset in rebuildKeyLayout.
     */
    private float verticalOffset;

    /**
     * Font settings applied to the label paints; setFontData replaces it only when a different
     * object is passed.
     */
    private FontData fontData;

    /**
     * Template copied for each preview or mini keyboard; computeDimensions keeps its key width,
     * row height and spacing current.
     */
    private PreviewParams previewParams;

    private Skin skin;

    /**
     * capsLock and shifted are mirrored into key labels by applyShiftState; emojiDisabled strikes
     * through the popup hint icon whose code is -42.
     */
    private boolean capsLock, emojiDisabled, shifted;

    private Drawable backgroundDrawable;

    /**
     * Horizontal distance of the primary pointer from the gesture's first down, set in onScroll.
     * onDown zeroes it for touches on the space key, and handleSpaceSwipe compares it with
     * millimetre thresholds.
     */
    private float scrollDeltaX;

    private GestureOverlay gestureOverlay;

    /**
     * Created only when the device lacks distinct multitouch; when present, onTouchEvent hands it
     * every event that gets past the mini-keyboard and lock checks.
     */
    private TouchHandler multiTouchHandler;

    private SparseArray<PointF> pointerPositions;

    /**
     * Set by dismissAllPointers. While it is set and the gesture did not start on space,
     * onTouchEvent drops events until isMultiTouchLocked sees a single-pointer down, up or cancel.
     */
    private boolean multiTouchLocked;
    /**
     * Keys indexed by pointer action index; onPointerTimeout reads the entry for
     * activeActionIndex, and clearPointerKeys unpresses and empties it.
     */
    private SparseArray<KeyboardKey> pointerKeys;

    /**
     * Full-window overlay added to the window's content view on attach; it hosts key previews and
     * the mini keyboard and is handed to the gesture overlay.
     */
    private DrawingPreviewPlacerView previewPlacer;

    private LanguageSelector languageSwitcher;
    private MiniKeyboardView miniKeyboardView;
    /**
     * Whether the open mini keyboard stays up after the finger lifts; a non-sticky one receives a
     * synthetic down when opened.
     */
    private boolean miniKeyboardSticky;

    private boolean distinctMultiTouch;

    /**
     * miniOffsetX and miniOffsetY come from the preview manager when a mini keyboard opens and are
     * subtracted in createMiniTouchEvent; activeActionIndex is the action index of the latest
     * touch event.
     */
    private int miniOffsetX, miniOffsetY, activeActionIndex;

    /**
     * Uptime at which the mini keyboard opened, used as the down time of every synthesized event
     * sent to it.
     */
    private long downTime;

    /**
     * Set by onDown when the first pointer lands on the space key. It enables swipe previews in
     * onScroll and swipe handling on up, and it bypasses the multitouch lock.
     */
    private boolean downOnSpaceKey;

    /**
     * When true, keys with output text show it as a sub-label, and a long press on them can open
     * it.
     */
    private boolean showSubKeys;

    private Paint strikePaint;

    /**
     * Shows, dismisses and recycles key previews and the mini keyboard inside previewPlacer.
     */
    private KeyPreviewManager previewManager;

    private Point screenSize;

    private View.AccessibilityDelegate accessibilityDelegate;

    /**
     * Key announced by the accessibility delegate and sent again by uiHandler message 2 while it
     * is active.
     */
    private KeyboardKey accessibilityKey;

    /**
     * Copy of a key that holds only the first character of its output text; built and sent by
     * showKeyCharPreview.
     */
    private KeyboardKey popupKey;

    /**
     * Tracker that opened the mini keyboard; onTouchEvent forwards only its events to the mini
     * keyboard.
     */
    private PointerTracker activePointer;

    private LongPressHandler longPressHandler;

    private Paint dotPaint;

    private boolean numberRowEnabled;

    private float miniSlideAllowance;

    /**
     * Height multiplier from setSizeVariable, used by onMeasure and, with the number row enabled,
     * as a label-size bonus.
     */
    private float sizeScale;

    /**
     * Created in init outside edit mode; onTouchEvent consults it before any pointer handling.
     */
    GestureDetector gestureDetector;

    private Handler uiHandler;
    /**
     * Trackers in press order, used to release earlier keys when a later key goes up or a modifier
     * is pressed.
     */
    private PointerQueue pointerQueue;

    /**
     * Set by handleSpaceSwipe after a swipe fires, and reset on the next down, tap or up.
     */
    private boolean scrollHandled;
    /**
     * Starting size for labels longer than one character and for mini-row labels, 0.7 of the main
     * label size.
     */
    private float popupTextSize;

    /**
     * Inset of the sub labels from the key corners.
     */
    final int cornerPadding;

    /**
     * Window location reused by showPreview and updatePopupLocation.
     */
    private int[] windowLoc;

    public KeyboardViewBase(Context context) {

        this(context, null);
    }

    public KeyboardViewBase(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    /**
     * Fields get their defaults before init, which reads the skin, font data, preview placer and
     * styled attributes; styledAttributes is obtained last because init hands it to the
     * GestureOverlay.
     */
    public KeyboardViewBase(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        iconCache = new SparseArray<>();
        keyIndexHolder = new PointerTracker.KeyIndexHolder();
        pointers = new SparseArray<>();
        rowSpacing = 0.0F;
        keySpacing = 0.0F;
        hysteresisDistance = 0.0F;
        popupMinWidth = 0.0F;
        // Seven slots, one per row, whose first key anchors a stripe.
        firstKeyOfRow = new KeyboardKey[7];
        keyPadding = new Rect();
        // Stays at the maximum int until recomputeLayout replaces it with the square of a fifth of
        // the view width.
        swipeThreshold = Integer.MAX_VALUE;
        subLabelSize = 12.0F;
        activeKeyCodes = new ArrayList<>();
        sizeScale = 1.0F;
        backgroundPadding = new Rect();
        offscreenCanvas = null;
        dirtyRegion = new Rect();
        fontData = new FontData();
        accessibilityKey = null;
        dynamicsValid = false;
        popupTextSize = 15.0F;
        windowLoc = new int[2];
        skin = new Skin();
        voiceEnabled = false;
        verticalOffset = 0.0F;
        emojiDisabled = false;
        previewParams = new PreviewParams();
        // Runs delayed view work by message code. Code 2 sends accessibilityKey again and re-posts
        // itself every 33 ms while that succeeds; 4 runs onPointerTimeout with the key index in
        // arg1; 35 forces a full redraw; 2344 redraws the key in obj; 36522 removes the preview
        // placer; 234661 clears previews. It runs on the thread that built the view.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        // The repeat ends once triggerRepeatable finds the key null or inactive.
                        if (triggerRepeatable(accessibilityKey)) {
                            uiHandler.sendEmptyMessageDelayed(2, 33L);
                        }
                        break;
                    case 4:
                        onPointerTimeout(msg.arg1);
                        break;
                    case 35:
                        markDirty();
                        break;
                    case 2344:
                        KeyboardKey key = (KeyboardKey) msg.obj;
                        onKeyUpdate(key);
                        break;
                    case 36522:
                        removePreviewPlacer();
                        break;
                    case 234661:
                        clearPreview();
                        break;
                }
            }
        };
        pointerQueue = new PointerQueue();
        suggestionBottom = false;
        // Two density-independent pixels, converted to pixels for this display.
        cornerPadding = GeezUiUtils.dpToPx(2.0F, getResources());
        previewPlacer = new DrawingPreviewPlacerView(context, set);
        // A hardware layer; when the canvas handed to onDraw is hardware accelerated, the
        // offscreen bitmap path is skipped.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        styledAttributes = context.obtainStyledAttributes(set, AttrIds.MainKeyboardView, defStyle,
                R.style.MainKeyboardView);
        init();
    }

    /**
     * Rewrites every non-repeatable key's label to upper case when shifted or caps lock is on, and
     * to lower case otherwise, then tells the layout and schedules a full redraw. The fixed
     * English locale keeps the mapping independent of the device locale: with shifted true a label
     * q becomes Q, and once both flags are false it returns to q.
     */
    private void applyShiftState() {
        KeyboardLayout keyboard = this.keyboard;
        if (keyboard == null) {
            return;
        }
        for (KeyboardRow row : keyboard.getRows()) {
            if (row.keys == null) {
                continue;
            }
            for (int i = 0; i < row.keys.length; i++) {
                KeyboardKey key = row.keys[i];
                // Repeatable keys and keys without labels keep their labels untouched.
                if (!key.repeatable && !TextUtils.isEmpty(key.label)) {
                    if (!shifted && !capsLock) {
                        key.label = key.label.toLowerCase(Locale.ENGLISH);
                    } else {
                        key.label = key.label.toUpperCase(Locale.ENGLISH);
                    }
                }
            }
        }
        logMessage("FG: ", "Capslock " + capsLock + " " + capsLock, LogLevel.WARN);
        // The layout gets the state after the labels change, and markDirty then repaints every
        // key.
        keyboard.setShiftState(shifted, capsLock);
        markDirty();
    }

    /**
     * Recomputes widths for one row without moving any key, then queues its keys for the partial
     * redraw; positions stay as the last rebuildKeyLayout left them.
     */
    @Override
    public void onRowUpdate(KeyboardRow row) {
        if (row == null) return;
        layoutRow(row);
        for (KeyboardKey key : row.keys) {
            dirtyKeys.add(key);

        }
        invalidate();
    }

    /**
     * Each candidate key's paths are reset before it joins the dirty set, so its shape is rebuilt
     * at the new size; a null list only invalidates.
     */
    @Override
    public void setCandidates(ArrayList<KeyboardKey> keys) {
        if (keys != null) {
            for (KeyboardKey key : keys) {
                key.resetPaths();
                dirtyKeys.add(key);
            }
        }
        invalidate();
    }

    @Override
    public void refresh() {
    }

    /**
     * Goes through onKeyUpdate, so only this key's rectangle is invalidated and repainted.
     */
    @Override
    public void setCandidate(KeyboardKey key) {
        key.resetPaths();
        invalidateKey(key);
    }

    /**
     * Queued messages, previews and the mini keyboard are cancelled first. Sizes are computed
     * before positions because layoutRow reads keyWidth and keySpacing.
     */
    @Override
    public void clear() {
        this.cancelKeyboardTasks();
        this.recomputeLayout();
        this.rebuildKeyLayout();
        markDirty();
    }

    /**
     * The flag is kept here for striking through the voice hint icon and is copied to the mini
     * keyboard when one exists.
     */
    public void setVoiceEnabled(boolean voiceEnabled, boolean unused) {
        this.voiceEnabled = voiceEnabled;
        if (miniKeyboardView != null) {
            miniKeyboardView.setVoiceEnabled(this.voiceEnabled);
        }
    }

    /**
     * Returns the direction from the first event to the second, for the pointer at index
     * firstIndex in firstDown, looked up by id in secondDown. Returns -1 when either event is
     * null, the pointer is missing from the second event, or both deltas are equal, which includes
     * no movement at all.
     */
    private static int findSwipeDirection(MotionEvent firstDown, MotionEvent secondDown, int firstIndex) {
        // Without both events no direction can be derived.
        if (firstDown == null || secondDown == null) {
            return -1;
        }
        // Pointer indices can change between events, so the pointer is matched by id.
        int pointerIndex = secondDown.findPointerIndex(firstDown.getPointerId(firstIndex));
        if (pointerIndex == -1) {
            return -1;
        }
        float xDiff = secondDown.getX(pointerIndex) - firstDown.getX(firstIndex);
        float yDiff = secondDown.getY(pointerIndex) - firstDown.getY(firstIndex);
        // Only equal signed deltas end here, such as (0, 0) or (7, 7); opposite deltas like (5,
        // -5) fall through to the vertical test and yield 0.
        if (xDiff == yDiff) {
            return -1;
        }
        // 3: right, 2: left, 1: down, 0: up
        if (Math.abs(xDiff) > Math.abs(yDiff)) {
            // For a move of (30, -10), the horizontal magnitude wins and xDiff is positive, giving
            // 3; for (-5, -20), the vertical magnitude wins and yDiff is negative, giving 0.
            if (xDiff > 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (yDiff > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Paints keys on the given canvas: all of them when a full redraw is due or the canvas is
     * hardware accelerated, otherwise only the keys queued in dirtyKeys. A hardware canvas records
     * a new display list each frame and keeps no pixels from earlier frames, so every key is drawn
     * each time there.
     */
    private void drawKeys(Canvas canvas) {
        if (canvas == null) return;

        // we have not drawn before, set full redraw
        if (!hasDrawn && !canvas.isHardwareAccelerated()) {
            // The first software pass repaints everything and widens the dirty region to the whole
            // view, because drawKey skips keys outside it.
            fullRedrawNeeded = true;
            dirtyRegion.union(0, 0, getWidth(), getHeight());
        }

        if (keyboard == null) {
            return;
        }
        if (fullRedrawNeeded || canvas.isHardwareAccelerated()) {

            if (!canvas.isHardwareAccelerated()) {
                // Clears the bitmap to transparent, so pixels of keys that have moved or shrunk do
                // not survive the full redraw.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            }
            // The full pass covers every queued key.
            dirtyKeys.clear();

            // iterate over each row
            for (int i = 0; i < keyboard.getRows().size(); i++) {
                KeyboardKey[] keys = keyboard.getRow(i).keys;
                if (keys != null)
                    for (int j = 0; j < keys.length; j++) {
                        drawKey(canvas, keys[j]);
                    }
            }
            // reset
            fullRedrawNeeded = false;
            // With hasDrawn set, later software passes stay partial until something requests a
            // full redraw.
            hasDrawn = true;
            rebuildPending = false;

        } else {
            // drawKey further skips any queued key that lies outside dirtyRegion.
            for (KeyboardKey key : dirtyKeys) {
                drawKey(canvas, key);
            }
            dirtyKeys.clear();
        }
        // Cleared in both paths; markDirty sets it again.
        needsRedraw = false;
    }

    /**
     * A null key recycles every preview; otherwise that key's preview is dismissed after a delay,
     * with animate passed through.
     */
    public void updatePreview(KeyboardKey key, boolean animate, PointerTracker pointerTracker) {
        if (previewManager != null) {
            if (key == null) {
                previewManager.recycleAll();
            } else {
                previewManager.dismissKeyPreviewDelayed(animate, key);
            }
        }
    }

    /**
     * Overridable factory for the detector; init passes the mini-keyboard slide allowance.
     */
    protected KeyDetector createKeyDetector(float allowance) {
        return new ProximityKeyDetector(allowance);
    }

    /**
     * Posts message code 1 with the key after 10 ms; cancelPendingPreview and cancelMessages
     * remove it before it fires.
     */
    private void postKeyMessage(KeyboardKey key) {
        Message message = uiHandler.obtainMessage(1);
        message.obj = key;
        uiHandler.sendMessageDelayed(message, 10);
    }

    /**
     * Scales the clamped height from computeKeyboardHeight: a base of 600 px with scale 1.2 gives
     * 720, and scale 1 returns the base unchanged.
     */
    public static int computeScaledKeyboardHeight(Resources resources, float scale) {
        int height = computeKeyboardHeight(resources);
        if (scale != 1.0f) {
            return (int) (height * scale);
        }

        return height;
    }

    /**
     * Removes queued handler messages, pending previews and the mini keyboard in one call; used
     * before layout changes and on detach.
     */
    public void cancelKeyboardTasks() {
        cancelMessages();
        cancelPendingPreview();
        hideMiniKeyboard();
    }

    /**
     * Frees the offscreen bitmap, detaches cached icons and the background from this view, unhooks
     * and drops the layout, and removes the background. Resetting hasDrawn makes the next software
     * draw a full one.
     */
    public void releaseResources() {
        recycleBitmap();
        int size1 = iconCache.size();
        for (int i1 = 0; i1 < size1; i1++) {
            if (iconCache.valueAt(i1) != null) {
                clearDrawableCallback(iconCache.valueAt(i1));
            }
        }
        iconCache.clear();
        if (keyboard != null) {
            keyboard.setActionListener(null);
            keyboard.setListener(null);
        }
        keyboard = null;
        backgroundDrawable = getBackground();
        if (backgroundDrawable != null) backgroundDrawable.setCallback(null);
        setBackgroundResource(0);
        hasDrawn = false;
    }

    /**
     * Cancels pending work and returns false in every case.
     */
    public boolean tryClose() {
        this.cancelKeyboardTasks();
        return false;
    }

    /**
     * Draws a key's main text inside its padded content area of the given width and height. The
     * canvas is moved to the content corner, so x and y are relative to it. Without a label, the
     * hint text is drawn smaller, with arrows beside it.
     */
    private void drawLabel(String label, KeyboardKey key, Canvas canvas, Rect bounds, float width, float height, Paint paint) {
        if (keyboard != null && !TextUtils.isEmpty(label)) {
            if (key.repeatable) {
                paint.setColor(skin.specialKeyTextColor);
            } else {
                paint.setColor(skin.normalKeyTextColor);
            }

            // fit size of the label to size of key
            fitLabelSize(label, key, paint, width);

            // The cap height is used to center the text vertically.
            float capHeight = TextMetrics.getCapHeight(paint);
            float startX = key.left + bounds.left;
            float startY = key.top + bounds.top;
            canvas.translate(startX, startY);
            float x = width * 0.5f;
            // The baseline sits half a cap height below the middle, so capitals are centered: with
            // height 60 and cap height 20, the baseline is 40 and the capitals span 20 to 40.
            float y = height * 0.5f + capHeight / 2;

            paint.setTextAlign(Paint.Align.CENTER);
            // Mode 402 draws the label left-aligned, one tenth of the width into the key.
            if (keyboard.getKeyboardMode() == 402) {
                x = (width / 10);
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                // When sub-labels sit at the bottom, the label moves up by half a sub-label size;
                // otherwise it moves down by subLabelSize / 2.5. With subLabelSize 25 that is 12.5
                // up or 10 down, and it happens only when the key's output text is shown as a
                // sub-label.
                if (keyboard.getKeyboardMode() == 429451
                        || skin.subPosition == Skin.SubKeyPosition.POSITION_BOTTOMLEFT
                        || skin.subPosition == Skin.SubKeyPosition.POSITION_BOTTOMCENTER) {
                    if (!TextUtils.isEmpty(key.outputText) && showSubKeys) {
                        y -= subLabelSize / 2;
                    }
                } else {

                    if (!TextUtils.isEmpty(key.outputText) && showSubKeys) {
                        y += subLabelSize / 2.5f;
                    }
                }
            }
            canvas.drawText(label, x, y, paint);

            // The translation is undone and the alignment reset because the paints and canvas are
            // shared with the other keys drawn in the same pass.
            canvas.translate(-startX, -startY);
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            // no label: draw the hint text instead
            String hintText = key.hintText;
            // Hint text starts at labelTextSize / 1.7 and shrinks further to fit 90 percent of the
            // width. With labelTextSize 34 it starts near 20, and a hint measuring 100 in a
            // 60-wide area is scaled by 0.54, to about 10.8.
            if (hintText != null && hintText.length() > 0) {
                paint.setTextSize(labelTextSize / 1.7F);
                float capHeight = TextMetrics.getCapHeight(paint);
                float startX = key.left + bounds.left;
                float startY = key.top + bounds.top;
                canvas.translate(startX, startY);
                paint.setTextAlign(Paint.Align.CENTER);
                float scale = Math.min(1.0F, 0.9F * width / TextMetrics.measureWidth(key.hintText, paint));
                paint.setTextSize(paint.getTextSize() * scale);
                float hintWidth = TextMetrics.measureWidth(key.hintText, paint);
                paint.setColor(skin.subTextColor);
                canvas.drawText(key.hintText, width * 0.5F, 0.5F * height + capHeight / 2.0F, paint);
                canvas.translate(-startX, -startY);
                paint.setTextAlign(Paint.Align.LEFT);
                // Fake bold on paint is set around the arrow drawing and cleared right after, so
                // later labels drawn with the same paint are not bold.
                paint.setFakeBoldText(true);
                Paint labelPaint = this.labelPaint;
                float left = key.left;
                float top = key.top;
                PreviewView.drawArrows(canvas, (int) height, (int) width, bounds, labelPaint, left, bounds.top + top,
                        labelPaint.getTextSize() * 4.0F / 1.5F + hintWidth);
                paint.setFakeBoldText(false);
            }
        }
    }

    private float measureLabel(String label, Paint paint) {
        return paint.measureText(label);
    }

    /**
     * A single character outside a mini row uses labelTextSize directly. Longer labels and
     * mini-row labels start at popupTextSize + 4 and lose one pixel per step until they fit
     * maxWidth or reach 1. With popupTextSize 21, a label starts at 25; a maxWidth of 0 or less
     * skips the shrinking.
     */
    private void fitLabelSize(String label, KeyboardKey key, Paint paint, float maxWidth) {
        if (label.length() <= 1 && (key.owner == null || key.owner.rowType != KeyboardRow.RowType.ROW_TYPE_MINI)) {
            paint.setTextSize(labelTextSize);
        } else {
            float textSize = popupTextSize + 4.0f;
            paint.setTextSize(textSize);
            while ((maxWidth > 0) && (paint.measureText(label) > maxWidth) && (textSize > 1.0f)) {
                textSize--;
                if (textSize <= 1.0f) {
                    paint.setTextSize(1.0f);
                    return;
                } else {
                    paint.setTextSize(textSize);
                }
            }
        }
    }

    /**
     * Cancelling one pointer stops any repeat and long press and releases every queued pointer,
     * not only this tracker.
     */
    protected void onPointerCancel(PointerTracker tracker, int x, int y, long eventTime) {
        longPressHandler.cancelKeyRepeat();
        longPressHandler.cancelLongPress();
        pointerQueue.clear();
        pointerQueue.cancelAllExcept(eventTime);
    }

    private void invalidateKey(KeyboardKey key) {
        onKeyUpdate(key);
    }

    /**
     * A sticky mini keyboard waits for fresh touches. A non-sticky one gets a synthetic down at
     * the given point, so the finger that opened it is already pressing inside it; the event is
     * recycled after use.
     */
    private void sendMiniTouch(boolean sticky, float x, float y, long now) {
        miniKeyboardSticky = sticky;
        miniKeyboardView.setSticky(sticky);

        if (!miniKeyboardSticky) {
            MotionEvent miniEvent = createMiniTouchEvent(MotionEvent.ACTION_DOWN, (int) x, (int) y, now);
            miniKeyboardView.onTouchEvent(miniEvent);
            miniEvent.recycle();
        }
    }

    /**
     * Converts main-view coordinates to the mini keyboard's: it subtracts the mini offsets, adds
     * this view's window y and lifts by rowHeight / 1.3. With x 200, y 100, offsets (150, 900),
     * window y 1000 and rowHeight 65, the event lands at (50, 150).
     */
    private MotionEvent createMiniTouchEvent(int action, int x, int y, long now) {
        int[] xy = getLocationInWindow();
        return MotionEvent.obtain(downTime, now, action, x - miniOffsetX,
                y - miniOffsetY + xy[1] - rowHeight / 1.3f,
                0);
    }

    /**
     * Drops the pending message 1 and recycles every preview.
     */
    public void cancelPendingPreview() {
        uiHandler.removeMessages(1);
        updatePreview(null, false, null);
    }

    /**
     * Adds the overlay as a full-size child of the window's android.R.id.content group; if the
     * root, the overlay or the content group is missing, it only logs. addView throws
     * IllegalStateException when the overlay already has a parent, and that exception is printed
     * and ignored.
     */
    protected void addPreviewPlacer() {
        View rootView = getRootView();
        if (rootView == null) {
            Logger.warn("FynGeez", "Cannot find root view");
            return;
        }
        if (previewPlacer == null) {
            Logger.warn("FynGeez", "mDrawingPreviewPlacerView is null");
            return;
        }
        ViewGroup group = rootView.findViewById(android.R.id.content);
        if (group == null) {
            Logger.warn("FynGeez", "Cannot find android.R.id.content view to add DrawingPreviewPlacerView");
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        try {
            group.addView(previewPlacer, params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the overlay out of the content group, or out of whatever parent holds it when the
     * content group cannot be found.
     */
    private void removePreviewPlacer() {
        View rootView = getRootView();
        if (rootView != null && previewPlacer != null) {
            ViewGroup group = rootView.findViewById(android.R.id.content);
            if (group == null) {
                Logger.warn("FynGeez", "Cannot find android.R.id.content view to add DrawingPreviewPlacerView");
                ViewGroup parent = (ViewGroup) previewPlacer.getParent();
                if (parent != null) {
                    parent.removeView(previewPlacer);
                }
            } else {
                group.removeView(previewPlacer);
            }
            return;
        }
        Logger.warn("FynGeez", "Cannot find root view");
    }

    /**
     * Shows the suggestions after the first one in a sticky popup, at most 15 of them: 20 words
     * give entries 1 to 15, and 5 words give entries 1 to 4. A null or empty list shows nothing.
     */
    public void showSuggestions(List<CharSequence> words) {
        if (words == null || words.size() == 0)
            return;

        int maxWords = 16;
        int extraWords = words.size() - maxWords;

        List<CharSequence> ws;
        if (extraWords > 0) {
            ws = words.subList(1, maxWords);
        } else {
            ws = words.subList(1, words.size());
        }
        String[] array = new String[ws.size()];
        for (int i = 0; i < ws.size(); i++) {
            array[i] = String.valueOf(ws.get(i));
        }

        // A virtual key, centered horizontally, anchors the popup at the top or, when
        // suggestionBottom is set, below the keyboard's bottom edge.
        KeyboardKey keyd = new KeyboardKey();
        keyd.width = keyWidth;
        keyd.height = rowHeight;
        keyd.left = getWidth() / 2 - keyWidth / 2;
        keyd.top = suggestionBottom ? getHeight() + rowHeight / 1.4f : 0;

        // The copied params get a 56 by 44 dp cell and popup type 1 without touching the shared
        // template.
        PreviewParams p = new PreviewParams(previewParams);
        p.height = GeezUiUtils.dpToPx(44f, getResources());
        p.width = GeezUiUtils.dpToPx(56f, getResources());
        p.location = new int[]{(int) keyd.left, (int) keyd.top};
        p.popupType = 1;
        keyd.popupKeys = KeyboardLayout.createRowFromStrings(array, null).keys;

        showSuggestionPopup(keyd, true, null, null, p);
    }

    /**
     * Opens the mini keyboard in suggestion mode and unshifted, with key height capped by the
     * candidate strip height and panel width at 96 percent of this view. The offsets the preview
     * manager writes into miniOffset are stored before sendMiniTouch, because createMiniTouchEvent
     * subtracts them.
     */
    protected void showSuggestionPopup(KeyboardKey key, boolean sticky, PointerTracker pointer, KeyboardKey miniKey, PreviewParams preview) {
        int xy[] = getLocationInWindow();

        float keyWidth1 = getResources().getDimension(R.dimen.mini_key_width);
        miniKeyboardView.setKeyHeight(Math.min(miniRowHeight, getResources().getDimension(R.dimen.candidate_strip_height)));
        miniKeyboardView.setKeyWidth(keyWidth1);

        miniKeyboardView.setSuggestionMode(true);
        miniKeyboardView.setMoreSuggestionViewWidth((getWidth() * 96) / 100f);

        miniKeyboardView.setKeys(key, getSkin(), getKeyboard().getLocale());
        miniKeyboardView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int[] miniOffset = new int[2];

        miniKeyboardView.setShifted(false);

        previewManager.showMiniKeyboard(key, miniKeyboardView, getWidth(), xy, true, true,
                miniOffset, this, preview);

        miniOffsetX = miniOffset[0];
        miniOffsetY = miniOffset[1];

        downTime = System.currentTimeMillis();

        activePointer = pointer;
        long now = SystemClock.uptimeMillis();
        downTime = now;
        // Non-modifier pointers queued before pointer are released before input moves to the
        // popup.
        pointerQueue.cancelBefore(pointer, SystemClock.uptimeMillis());

        sendMiniTouch(sticky, key.left + key.width / 2, key.top + rowHeight / 2, now);
    }

    /**
     * Opens the long-press mini keyboard for the key's popup keys. Popup keys are no wider than
     * the main keys, at least mini_key_height tall, and 6 dp taller when keys are wider than rows;
     * the main shift state is copied. The opening finger then continues in it through
     * sendMiniTouch.
     */
    protected void showMiniKeyboard(KeyboardKey key, boolean sticky, PointerTracker pointer, KeyboardKey miniKey, PreviewParams preview) {
        int xy[] = getLocationInWindow();

        float keyWidth1 = Math.min(keyWidth, getResources().getDimension(R.dimen.mini_key_width));

        miniKeyboardView.setSuggestionMode(false);
        miniKeyboardView.setKeyHeight(Math.max(miniRowHeight, getResources().getDimension(R.dimen.mini_key_height))
                + (keyWidth > rowHeight ? GeezUiUtils.dpToPx(6.0F, getResources()) : 0));
        miniKeyboardView.setKeyWidth(keyWidth1);

        miniKeyboardView.setKeys(key, getSkin(), getKeyboard().getLocale());
        miniKeyboardView.setShifted(shifted);
        miniKeyboardView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int[] miniOffset = new int[2];
        previewManager.showMiniKeyboard(key, miniKeyboardView, getWidth(), xy, true, true,
                miniOffset, this, preview);

        // The offsets are stored before sendMiniTouch builds the synthetic down from them.
        miniOffsetX = miniOffset[0];
        miniOffsetY = miniOffset[1];

        downTime = System.currentTimeMillis();

        activePointer = pointer;
        long now = SystemClock.uptimeMillis();
        downTime = now;
        // Queued pointers pressed before this one are released if their key is not a modifier.
        pointerQueue.cancelBefore(pointer, SystemClock.uptimeMillis());

        sendMiniTouch(sticky, key.left + key.width / 2, key.top + rowHeight / 2, now);
    }

    /**
     * Resolves a measure spec: UNSPECIFIED takes the content size, AT_MOST the smaller of the two
     * and EXACTLY the spec size. For AT_MOST 1080 with content 1440 the result is 1080; an unknown
     * mode yields 0.
     */
    private int resolveMeasuredSize(int measureSpec, int contentSize) {
        int resultSize = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                resultSize = contentSize;
                break;
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(specSize, contentSize);
                break;
            case MeasureSpec.EXACTLY:
                resultSize = specSize;
                break;
            default:
                break;
        }
        return resultSize;
    }

    /**
     * Trackers in the order their pointers went down. onPointerPress appends, onPointerUp removes,
     * and the cancel methods release entries at their current touch positions.
     */
    static class PointerQueue {
        private LinkedList<PointerTracker> entries = new LinkedList<PointerTracker>();

        public void add(PointerTracker tracker) {
            this.entries.add(tracker);
        }

        /**
         * Searches from the newest entry by identity; -1 means the tracker is not queued.
         */
        public int indexOf(PointerTracker tracker) {
            LinkedList<PointerTracker> q = entries;
            for (int i = q.size() - 1; i >= 0; i--) {
                PointerTracker t = q.get(i);
                if (t == tracker)
                    return i;
            }
            return -1;
        }

        public void remove(PointerTracker t) {
            entries.remove(t);
        }

        /**
         * Cancels all the pending pointers
         */
        public void cancelAllExcept(long eventTime) {
            cancelOthers(null, eventTime);
        }

        /**
         * Releases and drops every entry, without the position-based release the cancel methods
         * use.
         */
        public void clear() {
            for (PointerTracker t : entries)
                t.release();
            entries.clear();
        }

        /**
         * Walks from the oldest entry and stops at tracker, releasing only pointers whose key is
         * not a modifier; modifier ones stay queued. If tracker is not queued, every entry is
         * checked. It iterates over a copy because entries are removed along the way.
         */
        public void cancelBefore(PointerTracker tracker, long timeMillis) {
            LinkedList<PointerTracker> q = entries;
            // With queue [A, B, C] where A is a modifier, cancelBefore(C) keeps A, releases and
            // removes B and stops at C, leaving [A, C].
            for (PointerTracker t : q.toArray(new PointerTracker[q.size()])) {
                if (t == tracker)
                    return;
                // release non modifier trackers
                if (!t.isModifier()) {
                    t.onRelease(t.getTouchX(), t.getTouchY(), timeMillis);
                    t.lockInput();
                    entries.remove(t);
                }
            }
        }

        /**
         * Releases every entry except tracker at its current position and locks its input, leaving
         * the queue holding only tracker, or empty when tracker is null. With [A, B, C],
         * cancelOthers(B) releases A and C and leaves [B].
         */
        public void cancelOthers(PointerTracker tracker, long eventTime) {
            for (PointerTracker t : entries) {
                if (t == tracker) continue;
                t.onRelease(t.getTouchX(), t.getTouchY(), eventTime);
                t.lockInput();
            }
            entries.clear();
            if (tracker != null) entries.add(tracker);
        }
    }

    /**
     * Runs key repeat and long press on delayed messages that carry the tracker in obj and the key
     * index in arg1. The view is held through a weak reference, and messages are dropped once it
     * is collected.
     */
    protected static class LongPressHandler extends Handler {
        static final int MSG_REPEAT_KEY = 3, MSG_LONG_PRESS_KEY = 4;

        private boolean repeating;
        private final WeakReference<KeyboardViewBase> viewRef;

        public LongPressHandler(KeyboardViewBase view) {
            this.viewRef = new WeakReference<>(view);
        }

        /**
         * Repeat mode is marked before posting, so onTouchEvent starts ignoring moves right away.
         */
        public void scheduleKeyRepeat(long delay, int keyIndex, PointerTracker pointer) {
            repeating = true;
            sendMessageDelayed(obtainMessage(MSG_REPEAT_KEY, keyIndex, 0, pointer), delay);
        }

        public void cancelKeyRepeat() {
            repeating = false;
            removeMessages(MSG_REPEAT_KEY);
        }

        public void cancelLongPress() {
            removeMessages(MSG_LONG_PRESS_KEY);
        }

        public boolean isInKeyRepeat() {
            return repeating;
        }

        @Override
        public void handleMessage(Message msg) {
            KeyboardViewBase view = viewRef.get();
            // No work once the view is gone.
            if (view == null || msg == null)
                return;
            PointerTracker pointer = (PointerTracker) msg.obj;
            switch (msg.what) {
                // After the first press the message re-schedules itself every 33 ms, about 30
                // times a second, until cancelKeyRepeat runs. repeating stays true the whole time.
                case MSG_REPEAT_KEY:
                    pointer.pressKey(msg.arg1);
                    // keep firing while the key is held
                    scheduleKeyRepeat(33L, msg.arg1, pointer);
                    break;
                case MSG_LONG_PRESS_KEY:
                    // The tracker resolves the index to a key; a hit goes to onKeyPressed, which
                    // decides between immediate input and a popup.
                    KeyboardKey key = pointer.getKey(msg.arg1);
                    if (key != null)
                        view.onKeyPressed(key, false, pointer, msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Stops both repeat and long press, as setKeyBoard does before a layout change.
         */
        public void reset() {
            cancelKeyRepeat();
            cancelLongPress();
        }

        /**
         * Replaces any pending long press, so at most one is ever queued.
         */
        public void scheduleLongPress(long delay, int keyIndex, PointerTracker pointer) {
            removeMessages(MSG_LONG_PRESS_KEY);
            sendMessageDelayed(obtainMessage(MSG_LONG_PRESS_KEY, keyIndex, 0, pointer), delay);
        }

        /**
         * Removes only the long-press messages that carry this pointer.
         */
        public void cancelLongPressFor(int index, PointerTracker pointer) {
            removeMessages(MSG_LONG_PRESS_KEY, pointer);
        }
    }

    /**
     * A key going down under a tracker shows its preview; indices outside the grid map to null and
     * show nothing.
     */
    @Override
    public void onKeyDown(int keyIndex, PointerTracker pointer) {
        showPreview(keyAt(keyIndex), true, pointer);
    }

    /**
     * The released flag becomes the animate flag of the delayed dismissal. An index outside the
     * grid maps to a null key, which recycles every preview.
     */
    @Override
    public void onKeyStateChange(int keyIndex, PointerTracker pointer, boolean released) {
        updatePreview(keyAt(keyIndex), released, pointer);
    }

    /**
     * Bounds-checked lookup into keyGrid: a negative index, an index past the end or a missing
     * grid gives null.
     */
    private KeyboardKey keyAt(int keyIndex) {
        return (keyIndex >= 0 && keyGrid != null && keyGrid.length > keyIndex) ? keyGrid[keyIndex] : null;
    }

    /**
     * The overlay transform is refreshed from the current window position before the overlay reads
     * the tracker.
     */
    @Override
    public void onTrackerState(PointerTracker dragTracker, boolean dragging) {
        updatePopupLocation();
        gestureOverlay.updateTracker(dragTracker);
    }

    /**
     * Looks up the key pressed at the latest action index. An active key is pressed and sent, and
     * message 2 is queued after 33 ms; otherwise a key with sub output or popup keys reports a
     * press and posts message 1.
     */
    public void onPointerTimeout(int keyIndex) {
        KeyboardKey key = pointerKeys.get(activeActionIndex);
        if (key != null) {

            if (key.isActive()) {
                final OnGeezKeyListener keyListener = this.keyListener;
                if (keyListener != null) {
                    keyListener.onPress(key.getCode());
                }
                onKeyGesture(key, false, -200.0F, -200.0F);

                Message message = uiHandler.obtainMessage(2);
                uiHandler.sendMessageDelayed(message, 33L);
            } else {
                // Because && binds tighter than ||, popup keys alone pass regardless of
                // showSubKeys, while output text passes only without the popup flag and with
                // sub-keys shown.
                if (!TextUtils.isEmpty(key.outputText) && !key.hasPopup && showSubKeys || (key.popupKeys != null && key.popupKeys.length > 0)) {
                    if (getOnGeezKeyListener() != null)
                        getOnGeezKeyListener().onPress(key.getCode());
                    postKeyMessage(key);
                }
            }
        }
    }

    /**
     * Handles a long press. Active keys are pressed and sent, and message 2 is queued. Keys with
     * sub output or popup keys become locked and unpressed and open their popup through
     * showPreview; the rest stay unlocked. Either way, this pointer's long press is cancelled.
     */
    public void onKeyPressed(KeyboardKey key, boolean ignore, PointerTracker pointer, int keyIndex) {
        if (key == null) return;
        if (key.isActive()) {
            final OnGeezKeyListener keyListener = this.keyListener;
            if (keyListener != null) {
                keyListener.onPress(key.getCode());
            }
            onKeyGesture(key, false, -200.0F, -200.0F);

            Message message = uiHandler.obtainMessage(2);
            uiHandler.sendMessageDelayed(message, 33L);

        } else {
            // A key with output ab, no popup flag and sub-keys hidden still qualifies because its
            // output has two characters; a one-character output needs showSubKeys.
            if (!TextUtils.isEmpty(key.outputText) && !key.hasPopup
                    && (showSubKeys || key.getOutputTextLength() > 1)
                    || (key.popupKeys != null && key.popupKeys.length > 0)) {
                // locked sends showPreview down its mini-keyboard path and keeps onKeyGesture from
                // showing a character preview.
                key.locked = true;
                longPressHandler.cancelLongPressFor(keyIndex, pointer);
                // The key is redrawn unpressed while its popup is open.
                key.pressed = false;
                showPreview(key, false, pointer);
            } else {
                longPressHandler.cancelLongPressFor(keyIndex, pointer);
                key.locked = false;
            }
        }
    }

    /**
     * With repeatable false, the key is marked pressed and sent to the layout with the given
     * coordinates. With true, it is marked unpressed and, when unlocked and without popup keys,
     * its first output character is sent instead.
     */
    private void onKeyGesture(KeyboardKey key, boolean repeatable, float x, float y) {
        if (key == null || !key.visible) return;
        if (keyboard == null) return;
        key.setPressed(!repeatable);
        if (!repeatable) {
            keyboard.onKey(key, false, x, y, null);
        } else {
            if (!key.locked) {
                if (key.popupKeys == null || key.popupKeys.length == 0) {
                    showKeyCharPreview(key, false);
                }
            }
        }
    }

    /**
     * Sends a copy of the key whose label and code are its first output character: for output xy
     * the copy has label x and code 120. The layout's composing state also sets the ignore flag.
     * Keys without output text do nothing.
     */
    private void showKeyCharPreview(KeyboardKey key, boolean ignore) {
        if (key == null || key.getOutputTextLength() < 1) return;
        popupKey = new KeyboardKey(key);
        popupKey.label = "" + key.outputText.charAt(0);
        popupKey.keyCode = key.outputText.charAt(0);
        keyboard.setSuggestions(activeKeyCodes);
        KeyboardLayout keyboard = this.keyboard;
        keyboard.onKey(popupKey, ignore || keyboard.isComposing(), key.left, key.top, null);
    }

    protected boolean triggerRepeatable(KeyboardKey key) {
        if (key != null && key.isActive()) {
            onKeyGesture(key, false, -200.0F, 200.0F);
            return true;
        }

        return false;
    }

    /**
     * The base height is an override string from the keyboard_heights array, read as dp and
     * multiplied by density, or else the default dimension. It is clamped between fractions of the
     * screen height: with height 2000, max 0.5 and min 0.3, the range is 600 to 1000, so a base of
     * 1200 gives 1000 and a base of 400 gives 600.
     */
    public static int computeKeyboardHeight(Resources resources) {
        final DisplayMetrics dm = resources.getDisplayMetrics();
        String overriddenKeyboardHeight =
                GeezUiUtils.getOverriddenString(resources, R.array.keyboard_heights, null);
        final float keyboardHeight;
        if (TextUtils.isEmpty(overriddenKeyboardHeight)) {
            keyboardHeight = resources.getDimension(R.dimen.config_default_keyboard_height);
        } else {
            keyboardHeight = Float.parseFloat(overriddenKeyboardHeight) * dm.density;
        }
        float maxKeyboardHeight = resources.getFraction(
                R.fraction.config_max_keyboard_height, dm.heightPixels, dm.heightPixels);
        float minKeyboardHeight = resources.getFraction(
                R.fraction.config_min_keyboard_height, dm.heightPixels, dm.heightPixels);

        // A negative min fraction is applied to the screen width and negated: -0.3 on a 1080 px
        // width gives 324.
        if (minKeyboardHeight < 0) {
            minKeyboardHeight = -resources.getFraction(
                    R.fraction.config_min_keyboard_height, dm.widthPixels, dm.widthPixels);
        }
        // When the bounds cross, the min bound is dropped: a base below the max is kept, otherwise
        // the max wins. With max 1000 and min 1100, a base of 700 gives 700.
        if (minKeyboardHeight > maxKeyboardHeight) {
            if (maxKeyboardHeight > keyboardHeight) {
                return (int) keyboardHeight;
            }
            return (int) maxKeyboardHeight;
        }
        return (int) Math.max(Math.min(keyboardHeight, maxKeyboardHeight), minKeyboardHeight);
    }

    /**
     * Shows either a character preview for an unlocked key or, for a locked key, a mini keyboard
     * of its popup keys or output characters. Nothing shows for a null key, a missing or unlocked
     * layout, a suppressed preview without popup keys, or disabled previews on a key with neither
     * popup keys nor output text.
     */
    public void showPreview(KeyboardKey key, boolean fromKeyDown, PointerTracker pointer) {
        if (key == null) {
            return;
        }
        if (keyboard == null || keyboard.isUnlocked()) return;
        if ((previewManager.isPreviewSuppressed(key) && (key.popupKeys == null
                || key.popupKeys.length == 0)))
            return;
        if (!previewEnabled && (key.popupKeys == null || key.popupKeys.length == 0)
                && key.getOutputTextLength() == 0)
            return;
        if (previewManager == null) {
            previewManager = new KeyPreviewManager(getContext(), previewPlacer);
        }

        // A null view means the manager has no preview to show for this key.
        PreviewView view = previewManager.obtainPreview(key, false);
        if (view == null) return; // invisible

        // update the size first
        view.bringToFront();
        // Preview text is 15 percent larger than the key label.
        view.setTextSize(labelTextSize * 1.15f);

        // The keyboard is non-null here after the earlier check. The system default face is used
        // in bold for modes 400, 401 and 402 when the font data asks for it; otherwise the app
        // typeface named by fontData.fontName is used.
        if ((getKeyboard() != null && getKeyboard().getKeyboardMode() == 401
                || getKeyboard().getKeyboardMode() == 402
                || getKeyboard().getKeyboardMode() == 400)
                && fontData.systemFaceForLatin) {
            view.setTypefaceAndStyle(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            view.setTypefaceAndStyle(FynGeezApp.getTypeface(getContext(), fontData.fontName), Typeface.BOLD);
        }
        view.setTextColor(Color.WHITE);
        // Background precedence: the skin's popup color, then an external skin's drawable, then
        // the skin's resource.
        if (skin.popupKeyBgColor != 0) {
            view.setBackgroundColor(skin.popupKeyBgColor);
        } else if (skin.external) {
            // setBackground exists from API 16; older versions use the deprecated setter.
            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground(skin.getDrawable(ResourceKeys.POP_UP_BG));
            } else {
                view.setBackgroundDrawable(skin.getDrawable(ResourceKeys.POP_UP_BG));
            }
        } else {
            view.setBackgroundResource(skin.popUpKeyBgResId);
        }

        // Hint text, when present, replaces the label in the preview.
        boolean hasHintText = !TextUtils.isEmpty(key.hintText);
        view.setContent(hasHintText ? key.hintText : key.label, hasHintText, key.previewOffset, null);
        view.setMiniSymboleOn(key.popupKeys != null && key.popupKeys.length > 0);
        // A locked key comes from a long press; with previews on, its character preview is
        // dismissed before the popup opens.
        if (key.locked) {
            if (previewEnabled) {
                updatePreview(key, true, pointer);
                previewManager.dismissPreview(false, view);
            }
            // Anchor for the popup when no preview view is used: a rectangle one key wide and two
            // keys tall, placed one row plus spacing above the key. A key at (100, 300) with
            // height 60, rowHeight 60 and keySpacing 8 gives location (100, 232) and height 120.
            PreviewParams preview = new PreviewParams(previewParams);
            if (!previewEnabled || (previewManager.isPreviewSuppressed(key))) {
                preview.height = (int) (key.height * 2.0f);
                preview.width = (int) key.width;
                preview.popupType = 1;
                preview.location[0] = (int) key.left;
                preview.location[1] = (int) (key.top - rowHeight - keySpacing);
            } else {
                // Otherwise the measured preview view itself is the anchor.
                preview.height = view.getMeasuredHeight();
                preview.width = view.getMeasuredWidth();
                view.getLocationInWindow(preview.location);
            }
            // Popup keys open directly; otherwise the output text is turned into popup keys on a
            // copy, leaving the original key unchanged. Keys with empty output show nothing.
            if (key.popupKeys != null && key.popupKeys.length > 0) {
                showMiniKeyboard(key, false, pointer, key, preview);
            } else {

                KeyboardKey keyd = new KeyboardKey(key);

                if (key.getOutputTextLength() > 1) {
                    if (key.hasPopup) {
                        // A one-key row whose label is then replaced by the whole output text and
                        // marked to send its label, so the popup offers the output as a single
                        // entry.
                        keyd.popupKeys = KeyboardLayout.createRow("j", null).keys;
                        keyd.popupKeys[0].label = key.outputText;
                        keyd.popupKeys[0].sendsLabel = true;
                        showMiniKeyboard(keyd, false, pointer, key, preview);
                    } else {
                        // Without the popup flag, the output text becomes a row of keys; keys with
                        // outputSet place the popup at position index 1 instead of centering it.
                        keyd.popupKeys = KeyboardLayout.createRowWithOffset(keyd.outputText, null, 0).keys;
                        if (keyd.outputSet) {
                            preview.customPosition = true;
                            preview.positionIndex = 1;
                            preview.centerAligned = false;
                        }
                        showMiniKeyboard(keyd, false, pointer, key, preview);
                    }
                } else if (key.getOutputTextLength() == 1) {
                    // A single output character becomes a one-key popup.
                    keyd.popupKeys = KeyboardLayout.createRow(keyd.outputText, null).keys;
                    showMiniKeyboard(keyd, false, pointer, key, preview);
                }
            }
        } else {
            // Unlocked keys get a character preview only when previews are enabled; its size comes
            // from the row and key metrics plus the preview background's padding.
            if (previewEnabled) {
                int iconId = key.iconResId;
                Rect bgPadding = new Rect();

                if (iconId > 0) {
                    Drawable icon = iconCache.get(key.iconResId);

                    if (icon == null) {
                        icon = getResources().getDrawable(iconId);
                        iconCache.put(key.iconResId, icon);
                    }
                    view.setDrawableIcon(icon);
                } else {
                    view.setDrawableIcon(null);
                }
                view.setTextColor(skin.popupTextColor);

                view.fillPadding(bgPadding);
                PreviewParams params;
                // Params are stored on the view as a tag, so a recycled view reuses its own params
                // object.
                if (view.getTag(R.id.TAG_PREVIEW_PARAM) == null) {
                    params = new PreviewParams(previewParams);
                    view.setTag(R.id.TAG_PREVIEW_PARAM, params);
                } else {
                    params = (PreviewParams) view.getTag(R.id.TAG_PREVIEW_PARAM);
                }
                params.height = view.getMeasuredHeight();
                params.width = view.getMeasuredWidth();
                params.rowSpacing = rowSpacing;
                view.getLocationInWindow(params.location);
                params.popupType = skin.popuptype;
                view.setPopupType(params.popupType);

                // With rowHeight 60, rowSpacing 6 and background padding of 4 at top and bottom,
                // popupHeight is 66 + 6 + 8 = 80. A key width of 50 with spacing 5 gives 60, plus
                // 4 of side padding makes 64, which is then compared with 1.2 times popupMinWidth
                // plus padding.
                float popupHeight = (rowHeight * 1.1f) + rowSpacing
                        + bgPadding.top
                        + bgPadding.bottom;
                float popupWidth = key.width + keySpacing * 2;

                int popupPreviewX = (int) Math.max(popupWidth +
                        bgPadding.left + bgPadding.right, popupMinWidth * 1.2f +
                        bgPadding.left + bgPadding.right);
                int popupPreviewY;
                // Popup type 1 uses the popup height alone; other types add a row height, giving
                // 140 in the example above.
                if (skin.popuptype == 1)
                    popupPreviewY = (int) popupHeight;
                else
                    popupPreviewY = (int) (rowHeight + popupHeight);
                getLocationInWindow(windowLoc);

                updatePopupLocation();
                previewManager.showKeyPreview(key, getWidth(), windowLoc, !key.locked, popupPreviewX, popupPreviewY, params);
            }
        }

    }

    /**
     * Re evaluate positional stuff
     */
    public void rebuildKeyLayout() {
        // Without a layout, dynamics stay invalid.
        if (keyboard == null) {
            dynamicsValid = false;
            return;
        }
        // Widths come first, per row, because positionKeys adds them up along each row.
        for (KeyboardRow row : keyboard.getRows()) {
            layoutRow(row);
        }
        positionKeys();
        rebuildPending = false;
        dynamicsValid = true;
        keyboard.visible = true;
        logMessage("FynGeez", "Dynamics updated", LogLevel.DEBUG);
        // The grid is taken after positioning, so the detector sees the final key rectangles.
        keyGrid = keyDetector.computeKeys(keyboard, keyboard.getShiftKey());
        // Stripe anchors are rebuilt from scratch, with null for empty rows.
        Arrays.fill(firstKeyOfRow, null);
        for (int i = 0; i < rowCount; i++) {
            // grab first key of each row
            KeyboardRow row = keyboard.getRow(i);
            firstKeyOfRow[i] = (row == null || row.keys == null || row.keys.length <= 0) ? null : row.keys[0];
        }
        // The offset cancels the view padding and adds the vertical correction: paddingTop 10 and
        // a correction of 6 give (-paddingLeft, -4).
        keyDetector.setOffset(-getPaddingLeft(), -getPaddingTop() + verticalOffset);
        // Every existing tracker gets the new grid, so key indices match the current layout.
        final int count = pointers.size();
        for (int i = 0; i < count; i++) {
            pointers.valueAt(i).setKeys(keyGrid, hysteresisDistance, keyboard);
        }
    }

    /**
     * Change TextSize according to font data
     *
     * @param fontData new font data
     */
    public void setFontData(FontData fontData) {
        // Only object identity is checked: passing the same object after changing its fields does
        // nothing.
        if (this.fontData == fontData) return;
        this.fontData = fontData;
        GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                labelPaint, this.fontData, getKeyboard(), false);
        GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                specialLabelPaint, this.fontData, getKeyboard(), false);
        // Sub-labels use the named Default typeface in fake bold, regardless of the label font.
        subTextPaint.setTypeface(FynGeezApp.getTypeface(getContext().getApplicationContext(), "Default"));
        subTextPaint.setFakeBoldText(true);
        if (labelPaint.getTypeface() != Typeface.DEFAULT) {
            // sizeDelta is added on top of the current size, so repeated calls add up until
            // computeDimensions resets it.
            labelTextSize += this.fontData.sizeDelta;
        }
        labelPaint.setTextSize(labelTextSize);
        // A full redraw with invalid dynamics makes onDraw recompute sizes with the new font.
        fullRedrawNeeded = true;
        dynamicsValid = false;
        if (miniKeyboardView != null) miniKeyboardView.setFontData(this.fontData);
        markDirty();
    }

    /**
     * Removes uiHandler message codes 2, 4, 1 and 35; LongPressHandler messages are cancelled
     * separately.
     */
    public void cancelMessages() {
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(35);
    }

    private void onKeyboardChanged(KeyboardLayout keyboard) {
    }

    private void logMessage(String tag, String message, LogLevel level) {
    }

    /**
     * Queues one key for the partial redraw. It joins dirtyKeys, its rectangle is merged into
     * dirtyRegion so drawKey does not skip it, and only its bounds are invalidated; postInvalidate
     * may be called from any thread.
     */
    @Override
    public void onKeyUpdate(KeyboardKey key) {
        if (key == null) {
            return;
        }
        // dirtyKeys is created in init only outside edit mode.
        if (dirtyKeys != null)
            dirtyKeys.add(key);

        dirtyRegion.union((int) key.left, (int) key.top,
                (int) (key.left + key.width),
                (int) (key.top + key.height));
        postInvalidate(key.getBounds().left, key.getBounds().top,
                key.getBounds().right, key.getBounds().bottom);
    }

    /**
     * Paints one key: the background by type and press state, then the icon or label, then the
     * sub-label and the hint for the first popup key. On a software canvas, the key's rectangle is
     * clipped and cleared first.
     */
    public void drawKey(Canvas canvas, KeyboardKey key) {
        // A size below 1 means computeDimensions has not run yet; sizes are recomputed and this
        // key waits for a later pass.
        if (labelTextSize < 1) {
            recomputeLayout();
            return;
        }
        KeyboardLayout keyboard = this.keyboard;
        if (labelPaint == null || canvas == null || key == null || keyboard == null) return;

        // Keys outside the dirty region already hold current pixels in the offscreen bitmap.
        if (!canvas.isHardwareAccelerated()
                && !dirtyRegion.intersects((int) key.left, (int) key.top,
                (int) (key.left + key.width),
                (int) (key.top + key.height))) {
            // clean rectangle
            return;
        }
        if (!canvas.isHardwareAccelerated()) {
            try {
                canvas.save();
                canvas.clipRect(key.getBounds(), Region.Op.INTERSECT);
                // Clearing inside the clip erases the old key image so translucent backgrounds do
                // not stack; the restore at the end pairs with this save.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Drawable background;
        // The space drawable replaces the normal background only for the space key of a
        // material-space skin.
        if (skin.materialSpace && key == keyboard.getSpaceKey())
            background = spaceDrawable;
        else if (key.repeatable)
            background = specialKeyDrawable;
        else
            background = normalKeyDrawable;

        if (background != null) {
            background.setBounds(key.getBounds());
            // The background's padding becomes the content inset used by every element drawn
            // below.
            background.getPadding(keyPadding);
            // Pressed or hidden keys use the pressed state.
            if (!key.pressed && key.visible) {
                background.setState(KeyboardKey.wildCardState);
            } else {
                background.setState(KeyboardKey.pressedState);
            }
            // Color-button skins inset the background 1 px on the top and sides and 3 px at the
            // bottom, and the content area below shrinks by 2 and 4 px to match.
            if (skin.isColorButton()) {
                background.setBounds((int) key.left + 1, (int) key.top + 1,
                        (int) (key.left + key.width - 1), (int) (key.top + key.height - 3));
            }
            background.draw(canvas);
        }

        // Content size: a 100 px key with 6 px padding on each side on a color-button skin leaves
        // 100 - 12 - 2 = 86.
        float width = key.width - keyPadding.left - keyPadding.right - (skin.isColorButton() ? 2 : 0);
        float height = key.height - keyPadding.top - keyPadding.bottom - (skin.isColorButton() ? 4 : 0);

        int iconId = key.iconResId;

        if (iconId > 0) {
            Drawable icon;

            // Icons are built once per resource id and tinted with the skin's function-key color.
            if (iconCache.get(iconId) == null) {
                icon = getKeyIcon(key, skin.func_key_icon_color);
                iconCache.put(key.iconResId, icon);
            } else {
                icon = iconCache.get(key.iconResId);
            }

            if (icon != null) {
                iconBounds = icon.getBounds();

                // scale down the icon
                float drawableWidth = icon.getIntrinsicWidth();
                float drawableHeight = icon.getIntrinsicHeight();

                // Scales the icon to fit while keeping its aspect ratio: 48 by 48 in an 80 by 36
                // area becomes 36 by 36, and in a 30 by 60 area becomes 30 by 30.
                if (height < drawableHeight) {
                    drawableWidth = (drawableWidth * height) / drawableHeight;
                    drawableHeight = height;
                }
                if (width < drawableWidth) {
                    drawableHeight = (drawableHeight * width) / drawableWidth;
                    drawableWidth = width;
                }

                // These offsets center the scaled icon in the content area.
                float hdiff = (width - drawableWidth) / 2;
                float vdiff = (height - drawableHeight) / 2;
                if (hdiff < 0) {
                    iconBounds.left = (int) (iconBounds.left - (hdiff));
                    iconBounds.right = (int) (iconBounds.right + hdiff);
                }
                if (vdiff < 0) {
                    iconBounds.top = (int) (iconBounds.top - (vdiff));
                    iconBounds.bottom = (int) (iconBounds.bottom + vdiff);
                }
                float ix = hdiff + (key.left + keyPadding.left);
                float iy = vdiff + (key.top + keyPadding.top);
                // Mode 429451 lifts icons by half a sub-label size, as drawLabel does for labels
                // with sub-labels in that mode.
                if (keyboard.getKeyboardMode() == 429451)
                    iy -= (subLabelSize / 2);
                icon.setBounds((int) ix, (int) iy, (int) (ix + drawableWidth), (int) (iy + drawableHeight));
                if (key.getCode() == -1 && capsLock) {
                    // caps lock indicator
                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setStrokeWidth(1f);
                    dotPaint.setColor(Color.DKGRAY);
                    // A 5 dp dark gray circle under a 4 dp orange one leaves a 1 dp outline,
                    // centered at 85 percent of the width and 25 percent of the height.
                    canvas.drawCircle(key.left + width - ((15 * width) / 100f),
                            key.top + ((25 * height) / 100f),
                            GeezUiUtils.dpToPx(5f, getResources()), dotPaint);

                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.orange_500));
                    canvas.drawCircle(key.left + width - ((15 * width) / 100f),
                            key.top + ((25 * height) / 100f),
                            GeezUiUtils.dpToPx(4f, getResources()), dotPaint);
                }

                icon.draw(canvas);
            }
        } else {
            // On sticky layouts, every key except space swaps its texts: the output text is drawn
            // as the main label and the label as the sub-label.
            drawLabel(key != keyboard.getSpaceKey() && keyboard.isSticky() && !TextUtils.isEmpty(key.outputText)
                            ? key.outputText : key.label, key, canvas, keyPadding, width, height,
                    key.repeatable ? specialLabelPaint : labelPaint);
        }

        drawSubLabel(key != keyboard.getSpaceKey() && keyboard.isSticky() && !TextUtils.isEmpty(key.outputText)
                ? key.label : key.outputText, key, canvas, width, height, keyPadding);
        // The first popup key is hinted in the top-left corner, as an icon a quarter of the key
        // height square or, when its icon id is -1, as its label at sub-label size.
        if (key.popupKeys != null && key.popupKeys.length > 0) {
            if (key.popupKeys[0].iconResId != -1) {

                Drawable icon;

                if (iconCache.get(key.popupKeys[0].iconResId) == null) {
                    icon = getKeyIcon(key.popupKeys[0], skin.func_key_icon_color);
                    iconCache.put(key.popupKeys[0].iconResId, icon);
                } else {
                    icon = iconCache.get(key.popupKeys[0].iconResId);
                }
                Rect iconBnS = icon.getBounds();
                // The hint icon is offset by the view padding as well as the key padding.
                float itX = getPaddingLeft(),
                        itY = getPaddingTop();
                if (itX < 0) {
                    iconBnS.left = (int) (iconBnS.left - (itX));
                    iconBnS.right = (int) (iconBnS.right + itX);
                }
                if (itY < 0) {
                    iconBnS.top = (int) (iconBnS.top - (itY));
                    iconBnS.bottom = (int) (iconBnS.bottom + itY);
                }
                float ix = itX + (key.left + keyPadding.left);
                float iy = itY + (key.top + keyPadding.top);

                // the icon takes a quarter of the key height
                icon.setBounds((int) ix, (int) iy, (int) (ix + key.height / 4), (int) (iy + key.height / 4));
                icon.draw(canvas);
                // Hint icons for code -71 while voice is off, and for code -42 while emoji are
                // disabled, get a red diagonal line drawn with strikePaint.
                if (key.popupKeys[0].getCode() == -71 && !voiceEnabled) {

                    subTextPaint.setStrokeWidth(GeezUiUtils.dpToPx(1f, getResources()));
                    canvas.drawLine(iconBnS.left + iconBnS.width() / 6,
                            iconBnS.bottom - iconBnS.height() / 7, iconBnS.right - iconBnS.width() / 6,
                            iconBnS.top + iconBnS.height() / 7, strikePaint);
                }
                if (key.popupKeys[0].getCode() == -42 && emojiDisabled) {

                    subTextPaint.setStrokeWidth(GeezUiUtils.dpToPx(1f, getResources()));
                    canvas.drawLine(iconBnS.left + iconBnS.width() / 6,
                            iconBnS.bottom - iconBnS.height() / 7, iconBnS.right - iconBnS.width() / 6,
                            iconBnS.top + iconBnS.height() / 7, strikePaint);
                }
            } else {
                // Popup label hints use the sub-label size at the key's top-left content corner,
                // with the baseline one sub-label size below half the top padding.
                subTextPaint.setTextSize(subLabelSize);
                canvas.drawText(key.popupKeys[0].label, key.left + keyPadding.left, key.top + keyPadding.top / 2.0f + subLabelSize, subTextPaint);
            }
        }
        // Pairs with the save made for the clip above.
        if (!canvas.isHardwareAccelerated()) canvas.restore();
    }

    /**
     * Draws hint text and sub-labels.
     */
    private void drawSubLabel(String s, KeyboardKey key, Canvas canvas, float width, float height, Rect paddingRect) {
        // Draws the sub-label at a corner or edge chosen by the skin, unless sub-keys are hidden
        // and the key has no output set; modes 402 and 429451 force right and bottom-center-menu
        // placement. In most positions, the full string is drawn only for keys with the popup flag
        // and more than one output character; otherwise only the first character shows, so output
        // ab without the popup flag shows a.
        if ((!showSubKeys && !key.outputSet) || TextUtils.isEmpty(s)) return;

        Skin.SubKeyPosition position = keyboard.getKeyboardMode() == 402 ?
                Skin.SubKeyPosition.POSITION_RIGHT : keyboard.getKeyboardMode() ==
                429451 ? Skin.SubKeyPosition.POSITION_BOTTOMCENTER_MENU :
                skin.subPosition;
        // Repeatable keys use the special key text color.
        if (key.repeatable) subTextPaint.setColor(skin.specialKeyTextColor);
        else subTextPaint.setColor(skin.subTextColor);
        subTextPaint.setTextSize(subLabelSize);

        // Top placements put the baseline one sub-label size below half the top padding: top 300,
        // padding 8 and size 24 give 328.
        float height1 = key.top + paddingRect.top / 2.0f;
        float y = height1 + subLabelSize;
        // Top-right: right-aligned inside the content area, cornerPadding in from the edge.
        if (position == Skin.SubKeyPosition.POSITION_TOPRIGHT) {
            if (key.hasPopup) {
                float size = measureLabel(s, subTextPaint);
                if (key.getOutputTextLength() > 2) {
                    drawTextAt(s, key, subTextPaint, key.left +
                            paddingRect.left + (width - size - cornerPadding), y, canvas);
                } else {
                    canvas.drawText(s, key.left +
                            paddingRect.left + (width - size) - cornerPadding, y, subTextPaint);
                }
            } else {
                // Only the first character is measured and drawn, and nothing is drawn when the
                // output is empty.
                final float measureText = subTextPaint.measureText(s, 0, 1);
                if (key.getOutputTextLength() > 0) {
                    canvas.drawText(s, 0, 1, key.left +
                                    paddingRect.left + (width - measureText - cornerPadding),
                            y, subTextPaint);
                }
            }
        } else if (position == Skin.SubKeyPosition.POSITION_TOPCENTER) {
            // Top-center: a single character is centered on the whole key width, a longer string
            // on the content width.
            if (!key.hasPopup || (key.getOutputTextLength() <= 1)) {
                final float measureText = subTextPaint.measureText(s, 0, 1);
                canvas.drawText(s, 0, 1, key.left + (key.width - measureText) / 2, y,
                        subTextPaint);
            } else {
                float size = measureLabel(s, subTextPaint);
                canvas.drawText(s, key.left +
                        paddingRect.left + (width - size) / 2, y, subTextPaint);
            }
        } else if (position == Skin.SubKeyPosition.POSITION_BOTTOMCENTER) {
            // Bottom-center: the baseline sits near the key's bottom edge, half a sub-label size
            // above the bottom padding.
            if (key.hasPopup &&
                    (key.getOutputTextLength() > 1)) {
                float size = measureLabel(s, subTextPaint);
                canvas.drawText(s, key.left +
                        paddingRect.left + (width - size) / 2, key.top
                        + key.height - paddingRect.bottom / 2.0f -
                        subLabelSize / 2, subTextPaint);
            } else {
                float x1 = subTextPaint.measureText(s, 0, 1);
                canvas.drawText(s, 0, 1, key.left + (key.width - x1) / 2,
                        key.top + key.height - paddingRect.bottom - subLabelSize / 2 + paddingRect.top, subTextPaint);
            }
        } else if (position == Skin.SubKeyPosition.POSITION_TOPLEFT) {
            // Top-left: cornerPadding in from the left content edge.
            if (key.hasPopup &&
                    (key.getOutputTextLength() > 1)) {
                canvas.drawText(s, key.left + paddingRect.left + cornerPadding, y, subTextPaint);
            } else
                canvas.drawText(s, 0, 1, key.left + paddingRect.left + cornerPadding, y, subTextPaint);

        } else if (position == Skin.SubKeyPosition.POSITION_RIGHT) {
            // Right: the text's left edge is placed at the free width divided by 1.6, so it sits
            // right of center, and the baseline is half a sub-label size below the vertical
            // middle.
            if (key.hasPopup &&
                    (key.getOutputTextLength() > 1)) {

                canvas.drawText(s, key.left + paddingRect.left +
                                (width - subTextPaint.measureText(s) - cornerPadding) / 1.6f, key.top + paddingRect.top + height / 2 + subLabelSize / 2,
                        subTextPaint);
            } else {
                if (key.getOutputTextLength() > 0)
                    canvas.drawText(s, 0, 1, key.left + paddingRect.left +
                                    (width - subTextPaint.measureText(s, 0, 1)) / 1.6f, key.top + paddingRect.top + height / 2 + subLabelSize / 2,
                            subTextPaint);
            }
        } else if (position == Skin.SubKeyPosition.POSITION_BOTTOMCENTER_MENU) {
            // Menu layouts draw sub-labels in the main text color and restore the sub-label color
            // afterwards, because subTextPaint is shared.
            subTextPaint.setColor(skin.normalKeyTextColor);
            if (key.hasPopup &&
                    (key.getOutputTextLength() > 1)) {
                float size = subTextPaint.measureText(s);
                canvas.drawText(s, key.left +
                        paddingRect.left + (width - size) / 2, key.top
                        + key.height - paddingRect.bottom - subTextPaint.getTextSize() / 2 + paddingRect.top, subTextPaint);

            } else {
                if (key.getOutputTextLength() > 0) {
                    final float measureText = subTextPaint.measureText(s, 0, 1);
                    canvas.drawText(s, 0, 1, key.left +
                            paddingRect.left + (width - measureText) / 2, key.top
                            + key.height - paddingRect.bottom
                            - subTextPaint.getTextSize() / 2 + paddingRect.top, subTextPaint);
                }
            }
            subTextPaint.setColor(skin.subTextColor);
        } else {
            // Any other position draws at the bottom-left corner of the content area.
            if (key.hasPopup &&
                    (key.getOutputTextLength() > 1)) {
                canvas.drawText(s, key.left + paddingRect.left, key.top + key.height - paddingRect.bottom - (subLabelSize / 2) + paddingRect.top, subTextPaint);
            } else {

                if (key.getOutputTextLength() > 0)
                    canvas.drawText(s, 0, 1, key.left + paddingRect.left, key.top + key.height - paddingRect.bottom / 2.0f - (subLabelSize / 2), subTextPaint);
            }
        }
    }

    /**
     * Draws s with the paint's current alignment at x; the one caller passes the text's left edge.
     */
    private void drawTextAt(String s, KeyboardKey key, Paint paint, float centerX, float y, Canvas canvas) {
        canvas.drawText(s, centerX, y, paint);
    }

    /**
     * Installs a delegate that adds accessibilityKey's label to accessibility events and node
     * text; with no key or an empty label, the default behavior stays.
     */
    public void setupAccessibility() {
        accessibilityDelegate = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if (accessibilityKey != null) {
                    CharSequence tx = accessibilityKey.getLabel();
                    if (!TextUtils.isEmpty(tx))
                        event.getText().add(tx);
                }
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (accessibilityKey != null) {
                    CharSequence tx = accessibilityKey.getLabel();
                    if (!TextUtils.isEmpty(tx))
                        info.setText(tx);
                }
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                if (accessibilityKey != null) {
                    CharSequence tx = accessibilityKey.getLabel();
                    if (!TextUtils.isEmpty(tx))
                        event.getText().add(tx);
                }

            }
        };
        setAccessibilityDelegate(accessibilityDelegate);
    }

    /**
     * Removing a pending message 36522 first keeps a quick detach and re-attach from taking away
     * the overlay just added.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        uiHandler.removeMessages(36522);
        addPreviewPlacer();
        // Re-checks layout validity on attach.
        evaluateDynamics();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.cancelKeyboardTasks();
        // The placer is taken out of the content view after the detach pass has finished.
        uiHandler.sendEmptyMessage(36522);
        super.onDetachedFromWindow();
        // The gesture overlay and the offscreen bitmap are released once the view leaves the
        // window.
        if (gestureOverlay != null)
            gestureOverlay.release();
        recycleBitmap();
    }

    /**
     * Mode 401 is reported when no layout is set.
     */
    public int getCurrentLayoutType() {
        if (getKeyboard() == null) {
            return 401;
        }
        return getKeyboard().getKeyboardMode();
    }

    public KeyboardLayout getKeyboard() {
        return keyboard;
    }

    public OnGeezKeyListener getOnGeezKeyListener() {
        return keyListener;
    }

    public Skin getSkin() {
        return skin;
    }

    public boolean isShifted() {
        return shifted;
    }

    /**
     * Reads the default display's metrics; both values are in pixels, whatever the variable names
     * say.
     */
    protected Point getScreenSize() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int dpHeight = outMetrics.heightPixels;
        int dpWidth = outMetrics.widthPixels;
        Point point = new Point(dpWidth, dpHeight);

        return point;
    }

    /**
     * Remembers whether the gesture began on the space key and resets swipe state. Returning false
     * keeps the detector from claiming the down, so onTouchEvent goes on to the trackers.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        downOnSpaceKey = getKeyboard() != null && getKeyboard().getSpaceKey() != null &&
                getKeyboard().getSpaceKey().contains(event.getX(event.getActionIndex()), event.getY
                        (event.getActionIndex()));
        scrollHandled = false;
        if (downOnSpaceKey)
            scrollDeltaX = 0;
        return false;
    }

    /**
     * Flings are not handled.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    /**
     * Tracks a horizontal drag that started on the space key. Past 0.22 mm, every pointer is
     * cancelled and input is locked, and the space preview shows the drag distance with the next
     * or previous language name. Returns false so the detector does not claim the move.
     */
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float
            distanceY) {
        int pointerIndex = event2.getActionIndex();
        // The drag is measured on the primary pointer, from the first down of the gesture.
        scrollDeltaX = event2.getX() - event1.getX();

        if (!scrollHandled && downOnSpaceKey && getKeyboard() != null &&
                getKeyboard().getSpaceKey() != null) {

            if (Math.abs(scrollDeltaX) >= GeezUiUtils.mmToPx(0.22F, getResources())) {
                // Cancels every tracker and locks all but the one for this index, so no key
                // commits from the swipe.
                dismissAllPointers(getOrCreatePointer(pointerIndex));
            }
            // Direction 3 selects the next language; any other result selects the previous one.
            int swipeDirection = findSwipeDirection(event1, event2, pointerIndex);
            KeyboardKey space = keyboard.getSpaceKey();
            // previewOffset carries the drag distance to the space preview. Direction 3 (right)
            // previews the next locale and anything else the previous one.
            space.previewOffset = scrollDeltaX;
            PreviewView view = previewManager.obtainPreview(space, true);
            if (view != null) {
                String hintText = space.hintText;
                float hitScale = space.previewOffset;
                LanguageSelector languageSwitcher = this.languageSwitcher;
                // Without a language selector, the preview gets an empty language name.
                view.setContent(hintText, true, hitScale, languageSwitcher == null ? ""
                        : KeyboardLayout.getDisplayLanguage(swipeDirection == 3 ? languageSwitcher.nextLocale()
                        : languageSwitcher.previousLocale()));
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return super.onHoverEvent(event);
    }

    /**
     * A tap ends any space-swipe state.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        scrollHandled = false;

        return false;
    }

    /**
     * Routes one event. A pending rebuild swallows it, then the gesture detector may claim it, and
     * the mini keyboard gets events from the pointer that opened it. After that, the multitouch
     * lock can drop it, a touchscreen without distinct multitouch hands it to multiTouchHandler,
     * and repeat mode ignores moves. Only then do the trackers receive it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyboard == null) {
            return false;
        }
        if (rebuildPending) {
            clearPreview();
            return true;
        }
        if (gestureDetector.onTouchEvent(event)) {
            clearPreview();
            if (longPressHandler != null) {
                longPressHandler.cancelKeyRepeat();
            }
            return true;
        }
        // The action index selects the pointer that changed; moves carry every pointer and are
        // handled in the loop below.
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        activeActionIndex = actionIndex;
        if (miniKeyboardView != null && miniKeyboardView.isShown()) {
            // A sticky mini keyboard that reports it should close is dismissed, and the event is
            // not consumed.
            if (miniKeyboardView.isSticky() && miniKeyboardView.shouldDismiss()) {
                dismissMiniKeyboard(true);
                return false;
            }
            // A false result means the mini keyboard was just closed, and the event continues to
            // the main trackers.
            if (isPointerActive(pointerId, activePointer) && forwardToMiniKeyboard(event)) {
                return true;
            }
        }
        long eventTime = event.getEventTime();
        int x = (int) event.getX(actionIndex);
        int y = (int) event.getY(actionIndex);
        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();
        // Swipes that began on space skip the lock. Otherwise, a locked gesture is consumed until
        // a single-pointer down, up or cancel, and after unlocking only a down proceeds further.
        if (multiTouchLocked && !downOnSpaceKey) {
            if (isMultiTouchLocked(event)) {
                return true;
            }
            multiTouchLocked = false;
            if (action != MotionEvent.ACTION_DOWN) {
                return true;
            }
        }
        // A second finger during repeat stops the repeat before the handler sees the event.
        if (multiTouchHandler != null) {
            if (event.getPointerCount() > 1 && longPressHandler.isInKeyRepeat()) {
                longPressHandler.cancelKeyRepeat();
            }
            multiTouchHandler.handleTouch(event, keyDetector, this);
            return true;
        }
        // While a key repeats, moves are ignored so the finger can drift. A second finger on a
        // non-modifier key stops the repeat.
        if (longPressHandler.isInKeyRepeat()) {
            if (action == MotionEvent.ACTION_MOVE) {
                return true;
            }
            PointerTracker tracker = getOrCreatePointer(pointerId);
            if (pointerCount > 1 && !tracker.isModifier()) {
                longPressHandler.cancelKeyRepeat();
            }
        }
        // Moves update every pointer with the event's history; other actions act only on the
        // pointer at the action index.
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < pointerCount; i++) {
                getOrCreatePointer(event.getPointerId(i)).onMoveWithHistory((int) event.getX(i), (int) event.getY(i), eventTime, event);
            }
        } else {
            dispatchPointerAction(action, eventTime, x, y, getOrCreatePointer(pointerId));
        }
        return true;
    }

    /**
     * A down that lands on a modifier key first releases the pointers still queued, so their keys
     * commit before the new one. The pointer is then appended, which keeps the queue in press
     * order.
     */
    protected void onPointerPress(PointerTracker pointer, int x, int y, long eventTime) {
        if (pointer == null)
            return;
        if (pointer.isOnModifierKey(x, y))
            pointerQueue.cancelOthers(pointer, eventTime);
        pointer.onPress(x, y, eventTime);
        pointerQueue.add(pointer);
    }

    /**
     * A modifier pointer releases every other queued pointer. A queued non-modifier pointer
     * releases only the non-modifier pointers pressed before it. A space swipe consumes the up
     * without releasing the tracker.
     */
    protected void onPointerUp(PointerTracker pointer, int x, int y, long eventTime) {
        if (pointer == null)
            return;
        // A swipe on the space key that reached its threshold consumes the up, so the tracker is
        // not released here.
        if (downOnSpaceKey && handleSpaceSwipe()) {
            return;
        }
        scrollHandled = false;
        if (pointer != null && pointer.isModifier()) {
            pointerQueue.cancelOthers(pointer, eventTime);
        } else if (pointerQueue.indexOf(pointer) >= 0) {
            pointerQueue.cancelBefore(pointer, eventTime);
        } else {
            Logger.warn("FynGeez", "onUpEvent: corresponding down event not found for pointer " + pointer.pointerId);
        }
        // The tracker itself is released at the up position and removed from the queue.
        if (pointer != null) {
            pointer.onRelease(x, y, eventTime);
            pointerQueue.remove(pointer);
        }
    }

    /**
     * Translates one main-view event into the mini keyboard's coordinates and sends it there. A
     * non-sticky up, a cancel or a pointer up closes the mini keyboard and cancels the main
     * tracker, but the translated event still reaches the mini keyboard so it can act on the key
     * under the finger; returning false then lets onTouchEvent go on. Any other event is consumed.
     */
    private boolean forwardToMiniKeyboard(MotionEvent mainEvent) {
        int index = mainEvent.getActionIndex();
        int x = (int) mainEvent.getX(index);
        int y = (int) mainEvent.getY(index);
        int mainAction = mainEvent.getActionMasked();

        miniKeyboardView.setInvalidKey(false);
        // Sticky mini keyboards stay open on ACTION_UP, but not on a cancel or a pointer up.
        if ((!miniKeyboardView.isSticky() && mainAction == MotionEvent.ACTION_UP)
                || mainAction == MotionEvent.ACTION_CANCEL || mainAction == MotionEvent.ACTION_POINTER_UP) {
            dismissMiniKeyboard(true);
            dispatchPointerAction(MotionEvent.ACTION_CANCEL, mainEvent.getEventTime(), 0, 0, activePointer);
            MotionEvent translatedEvent = createMiniTouchEvent(mainAction, x, y, mainEvent.getEventTime());
            miniKeyboardView.onTouchEvent(translatedEvent);
            translatedEvent.recycle();
            return false;
        }

        MotionEvent translatedEvent = createMiniTouchEvent(mainAction, x, y, mainEvent.getEventTime());
        miniKeyboardView.onTouchEvent(translatedEvent);
        translatedEvent.recycle();

        return true;
    }

    /**
     * Dismisses any active pointers
     */
    public void dismissAllPointers(PointerTracker pointer) {
        // Stops repeat and long press and drops message 1 before cancelling.
        longPressHandler.reset();
        uiHandler.removeMessages(1);

        final int count = pointers.size();
        for (int i = 0; i < count; i++) {
            PointerTracker tracker = pointers.valueAt(i);
            // Each cancel also releases and empties the whole queue through onPointerCancel.
            dispatchPointerAction(MotionEvent.ACTION_CANCEL, 0, 0, 0, tracker);
            if (pointer != tracker) {
                tracker.lockInput();
            }
        }
        // The lock holds until isMultiTouchLocked clears it.
        multiTouchLocked = true;
    }

    /**
     * Returns whether the current event should be dropped. A single-pointer down, up or cancel
     * clears the lock, and of those only the up is still reported as locked; multi-pointer events
     * keep the lock.
     */
    public boolean isMultiTouchLocked(MotionEvent event) {
        if (event != null && multiTouchLocked) {
            int action = event.getActionMasked();
            if (event.getPointerCount() == 1 && (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_UP)) {
                multiTouchLocked = false;
                return action == MotionEvent.ACTION_UP;
            }
        }
        return multiTouchLocked;
    }

    /**
     * Hides the mini-keyboard view.
     */
    public void dismissMiniKeyboard(boolean animate) {
        // Animates through the preview manager when one exists; otherwise it only hides the view.
        if (miniKeyboardView == null) return;
        if (previewManager != null) {
            previewManager.dismissPreview(animate, miniKeyboardView);
        } else miniKeyboardView.setVisibility(GONE);
    }

    private void hideMiniKeyboard() {
        previewManager.dismissPreview(true, miniKeyboardView);
    }

    /**
     * Moves are not dispatched here, and any action other than down, up and cancel is ignored.
     */
    private void dispatchPointerAction(int action, long eventTime, int x, int y, PointerTracker pointer) {
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                onPointerCancel(pointer, x, y, eventTime);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerPress(pointer, x, y, eventTime);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                onPointerUp(pointer, x, y, eventTime);
                break;
        }
    }

    /**
     * Takes the skin's icon when it has one; otherwise it takes the resource drawable, mutated so
     * that tinting it does not change other users of that resource. SRC_IN paints the icon's
     * opaque pixels in the given color.
     */
    public Drawable getKeyIcon(KeyboardKey key, int color) {
        Drawable icon = skin.getIconForKey(key);
        if (icon == null) {
            icon = ContextCompat.getDrawable(getContext(), key.iconResId).mutate();
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    public boolean isMiniKeyboardShown() {
        return miniKeyboardView != null && miniKeyboardView.isShown();
    }

    public String getName() {
        return keyboard != null ? keyboard.getKeyboardName() : null;
    }

    public void setAutherizationInfo(final boolean verified) {
        invalidate();
    }

    /**
     * Caches the new background's padding, which layoutRow, positionKeys and onMeasure subtract.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        backgroundDrawable = getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.getPadding(backgroundPadding);
        }
    }

    /**
     * Applies the shift state even when the value is unchanged.
     */
    public void setCapsLocK(boolean capsLock) {
        this.capsLock = capsLock;
        applyShiftState();
    }

    public void setEmojiDisabled(boolean disabled) {
        emojiDisabled = disabled;
        if (miniKeyboardView != null) {
            miniKeyboardView.setEmojiDisabled(disabled);
        }
    }

    /**
     * Switches layouts; a null layout or one equal to the current one does nothing. The old layout
     * is detached and its keys released, and touch and preview state is cleared. The new layout is
     * then prepared and hooked up, fonts are applied for it, and sizes and positions are rebuilt
     * before a full redraw.
     */
    public void setKeyBoard(KeyboardLayout layout) {
        if (layout != null && !layout.equals(keyboard)) {
            if (keyboard != null) {
                keyboard.setListener(null);
                keyboard.setActionListener(null);
                keyboard.releaseKeys();
            }
            pointerPositions.clear();
            cancelMessages();
            clearPreview();
            clearPointerKeys();
            longPressHandler.reset();
            // The grid taken here is replaced in rebuildKeyLayout once the keys are positioned.
            keyGrid = keyDetector.computeKeys(layout, layout.getShiftKey());
            pointerPositions.clear();
            keyboard = layout;
            keyboard.prepareKeys();
            keyboard.prepareRows();
            keyboard.setSlideAllowance(miniSlideAllowance);
            onKeyboardChanged(keyboard);
            keyboard.setListener(this);
            if (keyboard != null) {
                keyboard.setActionListener(keyListener);
            }
            // Fonts are applied per layout, so both label paints are refreshed for the new one.
            GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                    labelPaint, fontData, getKeyboard(), false);
            GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                    specialLabelPaint, fontData, getKeyboard(), false);
            rebuildPending = true;
            // Sizes come first, then the widths and positions that depend on them.
            recomputeLayout();
            rebuildKeyLayout();
            markDirty();
        }
    }

    public void setLanguageSwitcher(LanguageSelector languageSwitcher) {
        this.languageSwitcher = languageSwitcher;
    }

    /**
     * A change re-measures the view, because the number row adds height in onMeasure.
     */
    public void setNumberRowEnabled(boolean enabled) {
        if (numberRowEnabled != enabled) {
            numberRowEnabled = enabled;
            requestLayout();
        }
    }

    /**
     * Also pushed to the current layout and to the mini keyboard; trackers get it only when they
     * are created.
     */
    public void setOnGeezKeyListener(OnGeezKeyListener keyListener) {
        this.keyListener = keyListener;
        if (keyboard != null) {
            keyboard.setActionListener(this.keyListener);
        }
        if (miniKeyboardView != null) {
            miniKeyboardView.setOnKeyboardActionListener(this.keyListener);
        }
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /**
     * Labels are rewritten only when the state changes.
     */
    public void setShifted(boolean shifted) {
        if (this.shifted != shifted) {
            this.shifted = shifted;
            applyShiftState();
        }
    }

    /**
     * A change repaints all keys, because sub-labels and label offsets depend on it.
     */
    public void setShowSubKeys(boolean showSubKeys) {
        if (showSubKeys != this.showSubKeys) {
            this.showSubKeys = showSubKeys;
            markDirty();
        }
    }

    /**
     * A new scale triggers re-measurement.
     */
    public void setSizeVariable(float scale) {
        if (sizeScale == scale) {
            return;
        }
        sizeScale = scale;
        requestLayout();
    }

    /**
     * Cached icons were tinted for the old skin, so they are detached and dropped. External skins
     * read spacing and drawables through resource keys, built-in skins through fields. Dynamics
     * are invalidated so sizes follow the new spacing on the next draw.
     */
    public void setSkin(Skin skin) {
        this.skin = skin;
        for (int i = 0; i < iconCache.size(); i++) {
            if (iconCache.valueAt(i) != null) {
                clearDrawableCallback(iconCache.valueAt(i));
            }
        }
        iconCache.clear();
        if (this.skin != null && this.skin.external) {
            setUpExternalTheme(this.skin);
        } else {
            setUpTheme(skin);
        }
        fullRedrawNeeded = true;
        dynamicsValid = false;
        if (previewManager != null) {
            previewManager.setSkin(skin);
        }
        markDirty();
    }

    public void setSuggestionPositionBottom(boolean bottom) {
        suggestionBottom = bottom;
    }

    public void setEditorInfo(EditorInfo info) {
    }

    public void setProximityCorrectionEnabled(boolean enabled) {
    }

    public void setSuggestedWord(String word) {
    }

    /**
     * Checks that keys are positioned and fit; it fails when there is no layout, a rebuild is
     * pending or dynamics were already invalid. On the third row, the last key must sit at least
     * halfway across the nominal row width: with 10 keys, keyWidth 90 and spacing 10, that is 500.
     * If the last grid key starts below the view, a layout pass is requested.
     */
    private boolean evaluateDynamics() {
        if (dynamicsValid && keyboard != null && !rebuildPending) {
            if (keyboard.getRows() == null) {
                dynamicsValid = false;
                return dynamicsValid;
            }
            KeyboardRow row = keyboard.getRow(2);
            // A row with no keys, or a last key left of that mark, such as one still at 0, marks
            // dynamics invalid so onDraw rebuilds positions.
            if (row == null || row.keys == null || row.keys.length == 0 ||
                    (row.keys[row.keys.length - 1].left < (keyWidth + keySpacing) * row.keys.length / 2.0f)) {
                Logger.error("FynGeez", "onEvaluateDynamics: Dynamics failed .. updating again");
                dynamicsValid = false;
            }
            if (dynamicsValid && keyGrid != null && keyGrid[keyGrid.length - 1].top > getHeight()) {
                dynamicsValid = false;
                requestLayout();
            }
        } else {
            dynamicsValid = false;
        }
        return dynamicsValid;
    }

    /**
     * Sets key widths, and for centered rows the row offset, for one row; positionKeys turns them
     * into coordinates. In centered and default rows, a key of scale -1 switches the row to fit
     * alignment and restarts the layout.
     */
    private void layoutRow(KeyboardRow row) {
        if (row.keys == null || row.keys.length == 0) return;
        // unitWidth holds keyWidth, so a key of scale 1 is one nominal key wide and scale 1.5 is
        // one and a half.
        float kwidth = 0, unitWidth = keyWidth;
        float hpadding = keySpacing;
        float viewWidth = getMeasuredWidth();
        // Centered: keys keep their scaled widths and the leftover is split on both sides. A view
        // of 1000 with 9 keys of width 90 and spacing 10 gives 810 + 100 = 910 and an offset of
        // 45.
        if (row.alignment == KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER) {
            for (int i = 0; i < row.keys.length; i++) {
                KeyboardKey key = row.keys[i];
                if (key.scale == -1) {
                    // a key without scale needs the fit alignment
                    if (row.alignment != KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT) {
                        row.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
                        layoutRow(row);
                        return;
                    }
                }
                key.width = (key.scale) * unitWidth;
                key.resetPaths();
                kwidth += key.width;
            }
            kwidth = kwidth + (row.keys.length + 1) * hpadding;
            float diff = getWidth() - kwidth;
            row.offset = (int) ((diff - backgroundPadding.left - backgroundPadding.right) / 2.0f);
        } else if (row.alignment == KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT) {
            // Fit: the row fills the width, with no offset.
            row.offset = 0;
            // locate the blank key, which takes the left over space
            int blankIndex = -1;
            KeyboardKey blankKey = null;
            int stickySpan = 0;
            KeyboardKey stickyKey = null;
            for (int i = 0; i < row.keys.length; i++) {
                KeyboardKey key = row.keys[i];
                if (key.scale == -1) {
                    blankIndex = i;
                    blankKey = key;
                } else {
                    if (key.sticky) {
                        // A sticky key spans scale / 0.75 shares, so scale 1.5 spans 2.
                        stickySpan = (int) (key.scale / 0.75f);
                        key.width = (key.scale) * unitWidth;
                        // Below the first row, a sticky key's width follows the third key of the
                        // row above, so that row needs at least three keys.
                        if (keyboard.getRows().indexOf(row) > 0) {
                            KeyboardRow aboveRow = keyboard.getRow(keyboard.getRows()
                                    .indexOf(row) - 1);
                            key.width = (key.scale) * aboveRow.keys[2].width + hpadding;
                        }
                        stickyKey = key;
                    } else
                        key.width = (key.scale) * unitWidth;
                    key.resetPaths();
                    kwidth += key.width;
                }
            }

            // Width left after the keys and one gap per key.
            float freePix = viewWidth - backgroundPadding.left - backgroundPadding.right
                    - (kwidth + row.keys.length * hpadding);
            // A blank key absorbs all the free space. With a view of 1000, keys of scale 1, 1, -1,
            // 1 at width 90 and spacing 10, 1000 - 310 = 690 is free and the blank key gets 680,
            // while the other keys keep their scaled widths.
            if (blankIndex > -1 && blankKey != null) {
                blankKey.width = freePix - hpadding;
                row.keys[blankIndex] = blankKey;
                blankKey.resetPaths();
                return;
            }
            // The sticky key also covers the gaps inside its span.
            if (stickyKey != null && stickySpan > 0) {
                stickyKey.width = stickyKey.width + (stickySpan - 1) * hpadding;
                freePix -= (stickySpan - 1) * hpadding;
            }
            // share the free space equally, the sticky key gets one share per span
            float remainder = (freePix - hpadding) / (row.keys.length + (stickySpan > 0 ? stickySpan - 1 : 0));
            // Five keys of width 90 with spacing 10 in 1000 leave 500 free; (500 - 10) / 5 = 98
            // goes to each key, which ends at 188.
            for (int i = 0; i < row.keys.length; i++) {
                KeyboardKey key = row.keys[i];
                if (key == stickyKey && stickySpan > 0)
                    key.width += stickySpan * remainder;
                else
                    key.width += remainder;
            }
        } else if (row.alignment == KeyboardRow.RowAlignment.ROW_ALIGNMENT_WIDE_EXTREMES) {
            // Wide extremes: leftover space goes equally to the first and last keys. Eight keys of
            // width 90 with spacing 10 in 1000 leave 1000 - 810 = 190, so each end key grows by
            // 95.
            row.offset = 0;
            for (int i = 0; i < row.keys.length; i++) {
                KeyboardKey key = row.keys[i];
                key.width = (key.scale) * unitWidth;
                kwidth += key.width;
                key.resetPaths();
            }
            float diff = viewWidth - (kwidth + (row.keys.length + 1) * hpadding);
            diff = (diff - backgroundPadding.left - backgroundPadding.right) / 2;
            KeyboardKey key = row.keys[0];
            key.width += diff;
            key.resetPaths();
            row.keys[0] = key;
            key = row.keys[row.keys.length - 1];
            key.width += diff;
            key.resetPaths();
            row.keys[row.keys.length - 1] = key;
        } else
            for (int i = 0; i < row.keys.length; i++) {
                // Any other alignment uses plain scaled widths.
                KeyboardKey key = row.keys[i];
                if (key.scale == -1) {
                    if (row.alignment != KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT) {
                        row.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
                        row.offset = 0;
                        layoutRow(row);
                        return;
                    }
                }
                key.width = (key.scale) * unitWidth;
                key.resetPaths();
            }
    }

    /**
     * Handles a horizontal swipe on the space key.
     */
    private boolean handleSpaceSwipe() {
        // The commit threshold of 0.4 mm is larger than the 0.22 mm at which the swipe preview
        // starts. A left swipe calls swipeLeft and a right swipe calls swipeRight.
        if (Math.abs(scrollDeltaX) >= GeezUiUtils.mmToPx(0.4F, getResources())) {
            // Past the commit threshold with a listener, the swipe fires and the up is consumed.
            if (getOnGeezKeyListener() != null) {
                int direction = scrollDeltaX > 0 ? 3 : 2;
                if (direction == 2) {
                    getOnGeezKeyListener().swipeLeft();
                    scrollHandled = true;
                    return true;
                } else if (direction == 3) {
                    getOnGeezKeyListener().swipeRight();
                    scrollHandled = true;
                    return true;
                } else scrollHandled = false;
            } else {
                // Without a listener, the offsets are reset but the up is still consumed.
                scrollHandled = false;
            }
            scrollDeltaX = 0;
            getKeyboard().getSpaceKey().previewOffset = 0;
            return true;
        } else {
            // Below the threshold, the drag is dropped and returning false lets the up release the
            // space key normally.
            scrollDeltaX = 0;
            getKeyboard().getSpaceKey().previewOffset = 0;
            downOnSpaceKey = false;
            return false;
        }
    }

    /**
     * Checks validity, paints the skin stripes under the keys, and then paints the keys: directly
     * on a hardware canvas, or into the offscreen bitmap, which is then copied to the screen.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) return;

        evaluateDynamics();
        drawStripes(canvas);

        if (canvas.isHardwareAccelerated()) {
            // Any stale state recomputes sizes; positions are rebuilt only when dynamics are
            // invalid.
            if (rebuildPending || !dynamicsValid || needsRedraw || !hasDrawn) {
                recomputeLayout();
                if (!dynamicsValid) rebuildKeyLayout();
            }
            drawKeys(canvas);
        } else {
            if (rebuildPending || offscreenBitmap == null || !dynamicsValid || needsRedraw || !hasDrawn) {
                // A view of zero width or height gets no bitmap and no recompute.
                if (ensureBitmap()) {
                    recomputeLayout();
                    if (!dynamicsValid || rebuildPending) rebuildKeyLayout();
                    if (rebuildPending) {
                        fullRedrawNeeded = true;
                    }
                }
            }
            // Only changed keys are redrawn into the bitmap, and then the whole bitmap is copied.
            drawKeys(offscreenCanvas);
            canvas.drawBitmap(offscreenBitmap, 0, 0, null);
        }

    }

    /**
     * Fills the skin's background mask over the whole view, then draws a band behind every odd row
     * (1, 3, 5). A row at top 200 with height 60 and spacing 10 gets a band from 195 to 265.
     * labelPaint's color is borrowed for the bands, and drawLabel sets its color again before each
     * label.
     */
    private void drawStripes(Canvas canvas) {
        if (skin != null) {
            if (skin.backgroundMask != 0)
                canvas.drawColor(skin.backgroundMask);
            if (skin.stripeColor != 0 && keyboard != null) {
                this.labelPaint.setColor(skin.stripeColor);
                for (int i = 0; i < rowCount; i++) {
                    if (i % 2 == 0) continue;
                    if (firstKeyOfRow[i] != null) {
                        canvas.drawRect(0, (firstKeyOfRow[i].top - rowSpacing / 2), getWidth(), rowSpacing + (firstKeyOfRow[i].top - rowSpacing / 2 + firstKeyOfRow[i].height), labelPaint);
                    }
                }
            }
        }

    }

    /**
     * Without a layout, the view is 40 dp tall plus background padding. Otherwise the height is
     * the clamped keyboard height times the size scale, made 7.5 percent taller with a number row
     * or more than four rows, so 700 becomes 752. The width follows the spec, with the screen
     * width as the content size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        screenSize = getScreenSize();
        if (keyboard == null) {
            setMeasuredDimension(
                    measureDimension(widthMeasureSpec, screenSize.x),
                    backgroundPadding.top + GeezUiUtils.dpToPx(40f, getResources()) + backgroundPadding.bottom);

        } else {

            final int measuredWidth = measureDimension(widthMeasureSpec, screenSize.x);
            float realRatio = Float.parseFloat(getResources().getString(R.string.height_ratio)) + sizeScale;
            Logger.log("FynGeez", "onMeasure: density of screen " + sizeScale
                    + " our kb height: " + realRatio);
            float h = computeScaledKeyboardHeight(getResources(), sizeScale);
            if (numberRowEnabled || keyboard.getRows().size() > 4) {
                h = h + (h / 4 * 0.3f);
            }
            // The candidate strip height plus the keyboard height is published to the application
            // instance.
            if (FynGeezApp.getInstance() != null && getResources() != null)
                FynGeezApp.getInstance().setTextScale(getResources().getDimension(R.dimen.candidate_strip_height) + h);
            setMeasuredDimension(measuredWidth, (int) h);
        }
    }

    /**
     * True only when pointer is the very tracker stored for this id.
     */
    protected boolean isPointerActive(int pointerId, PointerTracker pointer) {
        return pointers.get(pointerId) == pointer && pointer != null;
    }

    /**
     * Creates trackers lazily, all sharing the long-press handler, the key detector and the index
     * holder. A new tracker gets the current grid when one exists, and the listener current at
     * creation.
     */
    protected PointerTracker getOrCreatePointer(int pointerId) {
        if (pointers.get(pointerId) == null) {
            final OnGeezKeyListener listener = keyListener;
            PointerTracker tracker = new PointerTracker(pointerId, longPressHandler,
                    keyDetector, this, keyIndexHolder, styledAttributes);
            KeyboardKey[] keys = keyGrid;
            if (keys != null) tracker.setKeys(keys, hysteresisDistance, keyboard);

            if (listener != null) tracker.setKeyEventListener(listener);
            pointers.put(pointerId, tracker);
        }
        return pointers.get(pointerId);
    }

    /**
     * Recycles every preview.
     */
    private void clearPreview() {
        updatePreview(null, false, null);
    }

    /**
     * Unpresses each key held by a pointer and forgets them all.
     */
    private void clearPointerKeys() {
        for (int i = 0; i < pointerKeys.size(); i++) {
            KeyboardKey key = pointerKeys.valueAt(i);
            if (key != null) {
                key.pressed = false;
            }
        }
        pointerKeys.clear();
    }

    /**
     * Applies an external skin: spacing as percentages of the current view size, colors, shadows,
     * a 16 sp label size and key backgrounds. Before the first layout the size is zero, so spacing
     * stays zero until computeDimensions recalculates it from the measured size.
     */
    private void setUpExternalTheme(Skin skin) {
        if (skin == null) return;
        keySpacing = getWidth() * skin.getExternalFloat(ResourceKeys.KEY_SPACE) / 100.0F;
        rowSpacing = getHeight() * skin.getExternalFloat(ResourceKeys.ROW_SPACE) / 100.0F;
        normalKeyTextColor = skin.normalKeyTextColor;
        subTextColor = skin.subTextColor;
        labelPaint.setColor(normalKeyTextColor);
        subTextPaint.setColor(subTextColor);
        if (skin.shadowColor == 0) {
            labelPaint.clearShadowLayer();
            subTextPaint.clearShadowLayer();
            specialLabelPaint.clearShadowLayer();
        }
        labelPaint.setTextSize(GeezUiUtils.spToPx(16, getResources()));
        GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                labelPaint, fontData, getKeyboard(), false);
        // With neither a border color nor a background resource, keys get transparent backgrounds.
        if (skin.normalKeyBorderColor == 0 && skin.normalKeyBGResId <= 0) {
            normalKeyDrawable = new ColorDrawable(0);
            specialKeyDrawable = new ColorDrawable(0);
        } else {
            normalKeyDrawable = skin.getDrawable(ResourceKeys.NORMAL_KEY_BG);
            specialKeyDrawable = skin.getDrawable(ResourceKeys.SPECIAL_KEY_BG);
        }
        if (gestureOverlay != null)
            gestureOverlay.setSkin(skin);
    }

    /**
     * Applies a built-in skin like setUpExternalTheme, but from skin fields. Shaped or resource
     * backgrounds are used only when there is no stripe color; a stripe color, or no border color
     * and no background resource, leaves keys transparent.
     */
    private void setUpTheme(Skin skin) {
        if (skin == null) return;
        keySpacing = getWidth() * skin.keySpace / 100.0F;
        rowSpacing = getHeight() * skin.rowSpace / 100.0F;
        normalKeyTextColor = skin.normalKeyTextColor;
        subTextColor = skin.subTextColor;

        labelPaint.setColor(normalKeyTextColor);
        if (skin.shadowColor == 0) {
            labelPaint.clearShadowLayer();
            subTextPaint.clearShadowLayer();
            specialLabelPaint.clearShadowLayer();
        }
        labelPaint.setTextSize(GeezUiUtils.spToPx(16, getResources()));
        subTextPaint.setColor(subTextColor);
        GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                labelPaint, fontData, getKeyboard(), false);
        GeezUiUtils.applyFontToPaint(getContext().getApplicationContext(),
                specialLabelPaint, fontData, getKeyboard(), false);

        if (skin.stripeColor == 0 && (skin.normalKeyBorderColor != 0 || skin.normalKeyBGResId > 0)) {
            // Color-button skins build gradient drawables from the border colors instead of
            // loading resources.
            if (skin.isColorButton()) {
                normalKeyDrawable = GeezUiUtils.createButtonDrawable(skin.normalKeyBorderColor, skin.buttonGradient, getContext());
                specialKeyDrawable = GeezUiUtils.createButtonDrawable(skin.specilKeyBorderColor, skin.buttonGradient, getContext());
            } else {
                normalKeyDrawable = ContextCompat.getDrawable(getContext(), skin.normalKeyBGResId);
                specialKeyDrawable = ContextCompat.getDrawable(getContext(), skin.specialKeyBGResId);
            }
        } else {
            normalKeyDrawable = new ColorDrawable(0);
            specialKeyDrawable = new ColorDrawable(0);
        }
        if (gestureOverlay != null)
            gestureOverlay.setSkin(skin);
    }

    /**
     * Requests a full repaint: the whole view is marked dirty and invalidated. Setting hasDrawn
     * keeps drawKeys from treating the pass as a first draw.
     */
    private void markDirty() {
        fullRedrawNeeded = true;
        dirtyRegion.union(0, 0, getWidth(), getHeight());
        needsRedraw = true;
        invalidate();
        hasDrawn = true;
    }

    /**
     * Feeds the overlay this view's window position and size, so previews line up with keys.
     */
    private void updatePopupLocation() {
        getLocationInWindow(windowLoc);
        previewPlacer.updateTransform(windowLoc, getWidth(), getHeight());
    }

    /**
     * Detaching the callback stops the drawable from invalidating this view.
     */
    private static void clearDrawableCallback(Drawable drawable) {
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }

    private int measureDimension(int measureSpec, int defaultSize) {
        return resolveMeasuredSize(measureSpec, defaultSize);
    }

    /**
     * Location in the window, written into a cached array that each call reuses.
     */
    public int[] getLocationInWindow() {
        if (locationCache == null) {
            locationCache = new int[2];
        }
        this.getLocationInWindow(locationCache);
        return locationCache;
    }

    /**
     * Ensure that our bitmap will work with the existing canvas.
     */
    private boolean ensureBitmap() {
        // No bitmap can be made for a zero-sized view, and onDraw then skips recomputing.
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0)
            return false;
        if (offscreenBitmap == null || (offscreenBitmap.getWidth() != width && offscreenBitmap.getHeight() != height)) {
            recycleBitmap();
            offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            offscreenCanvas = new Canvas(offscreenBitmap);
        }
        if (offscreenCanvas == null) {
            offscreenCanvas = new Canvas(offscreenBitmap);
        }
        return true;
    }

    /**
     * Recycles the bitmap and detaches it from the canvas; the canvas object is kept for reuse.
     */
    private void recycleBitmap() {
        if (offscreenBitmap != null) {
            offscreenBitmap.recycle();
            offscreenBitmap = null;
        }
        if (offscreenCanvas != null) {
            offscreenCanvas.setBitmap(null);
            offscreenCanvas.setMatrix(null);
        }
    }

    /**
     * Turns widths into coordinates. Each row's top is the top padding plus the heights of earlier
     * rows plus one spacing per row, including one before the first row. Within a row, keys go
     * left to right with one gap before each, and rows that are not fit rows start at their
     * offset.
     */
    private void positionKeys() {
        float offy = backgroundPadding.top;
        for (int i = 0; i < keyboard.getRows().size(); i++) {
            KeyboardRow row = keyboard.getRow(i);
            KeyboardKey[] keys = row.keys;
            if (row == null || keys == null) continue;

            float rowHeight = rowHeightFor(row);

            // Row 0 starts one spacing below the padding; row 1 starts two spacings plus row 0's
            // height below it, and so on.
            float y = offy + (i * rowSpacing) + rowSpacing;

            float offx = (row.offset == 0f || row.alignment == KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT) ? 0 : row.offset;
            int keyCount = keys.length;
            // Rows with more than 10 keys tighten the gap to keySpacing * n / (n + 1): 11 keys at
            // spacing 11 get about 10.08.
            float hSpacing = keyCount <= 10 ? keySpacing : keySpacing * keyCount / (keyCount + 1);
            float x = 0;
            for (int j = 0; j < keys.length; j++) {
                KeyboardKey key = keys[j];
                final float labelScale = key.leftMargin;
                // x adds the untrimmed width, so trimming rightMargin below widens the gap to the
                // next key. labelScale moves the key's left edge right by exactly as much as it
                // shortens the key, so its right edge stays in place.
                key.left = offx + j * hSpacing + x + hSpacing +
                        labelScale;
                // With offset 0, spacing 10 and widths of 90, key 0 starts at 10 and key 1 at 10 +
                // 90 + 10 = 110.
                key.top = y;
                key.height = rowHeight;
                x += key.width;
                key.width -= key.rightMargin;
                key.width -= labelScale;
            }
            offy += rowHeight;
        }
    }

    /**
     * Mini rows get 75 percent of rowHeight, and they also raise the shared rowHeight by a quarter
     * of it spread over the other rows, so later rows in the same pass are taller. With rowHeight
     * 80 and 5 rows, the mini row is 60 and rowHeight becomes 85. Candidate rows get 88 percent.
     */
    private float rowHeightFor(KeyboardRow row) {
        float realHeight = rowHeight;
        if (row.rowType == KeyboardRow.RowType.ROW_TYPE_MINI) {
            rowHeight = (float) (realHeight + realHeight * 0.25 / (keyboard.getRows().size() - 1));
            realHeight = realHeight * 0.75f;
        } else if (row.rowType == KeyboardRow.RowType.ROW_TYPE_CANDIDATE) {
            realHeight = realHeight * 0.88f;
        }
        return realHeight;
    }

    /**
     * Computes spacing, key sizes and text sizes from the measured size.
     */
    private void computeDimensions() {
        if (keyboard == null) {
            return;
        }
        // Sizes come from the measured size, so this has to run after onMeasure.
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        Skin skin = this.skin;
        // Spacing is a skin percentage: 1 percent of a 1080 px width is 10.8 px.
        if (skin.external) {
            keySpacing = skin.getExternalFloat(ResourceKeys.KEY_SPACE) * width / 100.0F;
            rowSpacing = this.skin.getExternalFloat(ResourceKeys.ROW_SPACE) * height / 100.0F;
        } else {
            keySpacing = skin.keySpace * width / 100.0F;
            rowSpacing = skin.rowSpace * height / 100.0F;
        }
        // miniRowHeight uses the default skin's row spacing, so it does not change with the skin.
        float defaultRowSpacing = new Skin().rowSpace * height / 100.0F;
        rowCount = keyboard.getRowCount();
        miniRowHeight = (height - (rowCount + 1) * defaultRowSpacing) / 4.5F;
        // Layouts of up to four rows get 20 percent more row spacing, taller ones 20 percent less.
        if (rowCount <= 4) {
            rowSpacing *= 1.2F;
        } else {
            rowSpacing *= 0.8F;
        }
        // Rows share the height left after one gap above each row and one below the last. Height
        // 700, 4 rows and spacing 24 give (700 - 120) / 4 = 145.
        rowHeight = (height - (rowCount + 1) * rowSpacing) / rowCount;
        // keyWidth comes from the row with the most keys: width 1080, 10 keys and spacing 10 give
        // (1080 - 110) / 10 = 97, and popupMinWidth is also 97.
        int maxKeys = 0;
        for (int i = 0; i < keyboard.getRows().size(); i++) {
            if (keyboard.getRow(i).keys != null && keyboard.getRow(i).keys.length != 0
                    && maxKeys < keyboard.getRow(i).keys.length) {
                maxKeys = keyboard.getRow(i).keys.length;
            }
        }
        float freeWidth = width - (maxKeys + 1) * keySpacing;
        keyWidth = freeWidth / maxKeys;
        popupMinWidth = freeWidth / 10.0F;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The label size is a skin percentage of the row height, at least 18sp. Typefaces
            // other than the default add fontData.sizeDelta on top.
            labelTextSize = rowHeight * (this.skin.TextSizeLandscape / 100.0F);
            labelTextSize = Math.max(GeezUiUtils.spToPx(18, getResources()), labelTextSize);
            if (labelPaint.getTypeface() != Typeface.DEFAULT) {
                labelTextSize += fontData.sizeDelta;
            }
        } else {
            labelTextSize = rowHeight * (this.skin.TextSizePortrait / 100.0F);
            labelTextSize = Math.max(GeezUiUtils.spToPx(18, getResources()), labelTextSize);
            if (labelPaint.getTypeface() != Typeface.DEFAULT) {
                labelTextSize += fontData.sizeDelta;
            }
        }
        labelPaint.setTextSize(labelTextSize);
        // The label shrinks in steps of 3 until it is at most 70 percent of the row height.
        float maxTextSize = rowHeight * 0.7F;
        while (labelTextSize > maxTextSize) {
            labelTextSize = labelTextSize - 3.0F;
            labelPaint.setTextSize(labelTextSize);
        }
        // It then shrinks in steps of 3 until a reference glyph fits in 90 percent of the key
        // width.
        float maxTextWidth = keyWidth * 0.9F;
        while (keyWidth > 1.0F && labelPaint.measureText("\u1328") > maxTextWidth) {
            labelTextSize -= 3.0F;
            labelPaint.setTextSize(labelTextSize);
        }
        // Without a number row, layouts of fewer than five rows, other than modes 602 and 604,
        // shrink labels by 10 percent, and the rest grow them by 10 percent. With a number row,
        // the size scale adds three pixels per unit.
        if (!numberRowEnabled && getKeyboard() != null) {
            if (getKeyboard().getKeyboardMode() != 602 && getKeyboard().getKeyboardMode() != 604
                    && getKeyboard().getRowCount() < 5) {
                labelTextSize = labelTextSize * 90.0F / 100.0F;
            } else {
                labelTextSize = labelTextSize * 110.0F / 100.0F;
            }
        } else {
            labelTextSize += sizeScale * 3.0F;
        }
        // Sub-labels are 40 percent of the label, clamped to between 7 and 10 sp: a 34 px label
        // gives 13.6 before clamping.
        subLabelSize = labelTextSize / 2.5F;
        subLabelSize = Math.max(GeezUiUtils.spToPx(7, getResources()),
                Math.min(subLabelSize, GeezUiUtils.spToPx(10, getResources())));
        popupTextSize = 0.7F * labelTextSize;
        labelPaint.setTextSize(labelTextSize);
        // Trackers get the distance between the starts of neighboring keys.
        PointerTracker.setKeySpan((int) (keyWidth + keySpacing));
        PreviewParams params = previewParams;
        params.keyWidth = keyWidth;
        params.rowHeight = rowHeight;
        params.keySpacing = keySpacing;
    }

    /**
     * Recomputes sizes and the swipe threshold; a 1080 px width gives 216, stored squared as
     * 46656.
     */
    private void recomputeLayout() {
        if (keyboard == null) {
            return;
        }
        computeDimensions();
        rowCount = keyboard.getRows().size();
        computeDimensions();
        swipeThreshold = getWidth() / 5;
        swipeThreshold = swipeThreshold * swipeThreshold;
    }

    /**
     * Builds helpers in dependency order: the long-press handler and detector before any tracker,
     * the paints before the theme writes to them, and the preview manager before the mini keyboard
     * it hides and animates. In edit mode, the paints, gesture detection and the mini keyboard are
     * skipped.
     */
    private void init() {
        screenSize = getScreenSize();
        distinctMultiTouch = getContext().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        // Touchscreens without distinct multitouch route events through TouchHandler.
        multiTouchHandler = distinctMultiTouch ? null : new TouchHandler();
        longPressHandler = new LongPressHandler(this);
        viewConfiguration = ViewConfiguration.get(getContext());

        pointerPositions = new SparseArray<>();
        pointerKeys = new SparseArray<>();
        gestureOverlay = new GestureOverlay(styledAttributes);
        gestureOverlay.setPreviewPlacer(previewPlacer);
        gestureOverlay.setDrawingEnabled(true);
        // Slide allowance shared by the key detector and the layout.
        miniSlideAllowance = getResources().getDimension(R.dimen.mini_keyboard_slide_allowance);
        keyDetector = createKeyDetector(miniSlideAllowance);
        verticalOffset = getResources().getDimension(R.dimen.keyboard_vertical_correction);
        if (!isInEditMode()) {
            dirtyKeys = new HashSet<>();
            gestureDetector = new GestureDetector(getContext(), this);

            labelPaint = new Paint();
            labelPaint.setFlags(labelPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            subTextPaint = new Paint();
            subTextPaint.setFlags(subTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            strikePaint = new Paint();
            strikePaint.setStrokeWidth(GeezUiUtils.dpToPx(1f, getResources()));
            strikePaint.setColor(Color.RED);
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(Color.RED);
            labelPaint.setAntiAlias(true);

            subTextPaint.setAntiAlias(true);

            // The special paint copies labelPaint after its flags and anti-aliasing are set.
            specialLabelPaint = new Paint(labelPaint);
            if (skin != null && skin.external) {
                setUpExternalTheme(skin);
            } else {
                setUpTheme(skin);
            }
            previewManager = new KeyPreviewManager(getContext().getApplicationContext(), previewPlacer);
            previewManager.setCompactMode(distinctMultiTouch);

            // The mini keyboard starts hidden inside the overlay and receives the current voice
            // flag, listener and font.
            if (miniKeyboardView == null) {
                miniKeyboardView = new MiniKeyboardView(getContext().getApplicationContext(), null,
                        skin, null, rowHeight, rowHeight, this);
                miniKeyboardView.setVoiceEnabled(voiceEnabled);
                miniKeyboardView.setOnKeyboardActionListener(getOnGeezKeyListener());
                hideMiniKeyboard();
                previewManager.attachAnimators(miniKeyboardView);
                previewPlacer.addView(miniKeyboardView);
                miniKeyboardView.setFontData(fontData);
            }

        }
        // Loaded in every mode, unlike the paints.
        spaceDrawable = ContextCompat.getDrawable(getContext(), R.drawable.space);
        hysteresisDistance = getResources().getDimension(R.dimen.key_hysteresis_distance);
        setWillNotDraw(false);
        setupAccessibility();

    }

    /**
     * A new size drops the offscreen bitmap so ensureBitmap allocates one at the new size; it also
     * invalidates positions and repaints everything.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            if (offscreenBitmap != null) {
                offscreenBitmap.recycle();
                offscreenBitmap = null;
            }
            dynamicsValid = false;
            markDirty();
        }
    }

    /**
     * Receives input from the keyboard: presses and releases by code, key events with coordinates,
     * text, composing updates and space-bar swipes.
     */
    public interface OnGeezKeyListener {

        void onInputReset();

        void onRelease(int code);

        void onKey(int primaryCode, int[] keyCodes, int x, int y, boolean replacePrevious);

        void onTextInputCancel(IndexedBuffers buffers);

        void onTextInputEnd(IndexedBuffers buffers, long time);

        void onTextCommit(CharSequence word);

        void onComposingText(String currentComposingWord, String previousWords);

        /**
         * Called by handleSpaceSwipe for a rightward drag past the commit threshold.
         */
        void swipeRight();

        /**
         * Called with the key's code when a long-pressed or timed-out key is pressed.
         */
        void onPress(int code);

        void onText(CharSequence text);

        void swipeLeft();
    }

    /**
     * Severity passed to logMessage.
     */
    public enum LogLevel {
        ERROR, WARN, DEBUG
    }

}
