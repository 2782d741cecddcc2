/*
 * Tracks one touch pointer over a keyboard's keys and turns press, move, release and cancel
 * actions into key commits, highlights and listener calls. dispatchAction routes each action to
 * onPress, onMoveWithHistory and onPointerMove, onRelease, or release. KeyState keeps the latest
 * touch point and the key the pointer is tied to, and the hysteresis radius lets a finger drift
 * off that key without switching. Commits go through startKeyPress to the KeyboardLayout, while
 * highlight and redraw changes go to the TrackerCallback. Gesture input feeds points to a
 * BatchDetector and TrailRecorder, and detected samples become composing text through
 * buildBatchText. setKeys must run before any move or release reaches the hysteresis check, which
 * throws otherwise.
 */
package com.raltetra.fyngeez.ui;

import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.gesture.BatchDetector;
import com.raltetra.fyngeez.gesture.DetectorConfig;
import com.raltetra.fyngeez.gesture.GestureSettings;
import com.raltetra.fyngeez.gesture.TrailConfig;
import com.raltetra.fyngeez.gesture.TrailRecorder;
import com.raltetra.fyngeez.utils.IndexedBuffers;

public class PointerTracker implements BatchDetector.BatchInputListener {
    /**
     * Shared by every tracker. configureGestures, run in each constructor, sets batch on, trail
     * off and enabled off. Moves feed batch points only when isEnabled() is true.
     */
    private static GestureSettings gestureSettings;
    /**
     * Shared key span, 100 until setKeySpan changes it. It is passed to the batch detector and
     * used by buildBatchText, where a sample counts only within half of it from a key center.
     */
    private static int keySpan;
    private final TrackerCallback callback;
    private final KeyboardViewBase.LongPressHandler longPressHandler;
    private final KeyState keyState;
    private final int keyRepeatDelay;
    /**
     * 80% of the platform long-press timeout in milliseconds. A 500 ms timeout gives 400.
     */
    private final int longPressWarningTimeout;
    /**
     * A second press on the key last committed counts as a repeat in updateRepeat only if it comes
     * less than this many milliseconds after pressStartTime.
     */
    private final int doubleTapWindow;
    private final KeyDetector keyDetector;
    /**
     * Holds the index of the key last committed by startKeyPress, and is -1 after
     * resetKeyTracking. updateRepeat compares presses against it.
     */
    private final KeyIndexHolder keyIndexHolder;
    private final DetectorConfig detectorConfig;
    private final TrailRecorder trailRecorder;
    private final TrailConfig trailConfig;
    public final int pointerId;
    /**
     * Square of the hysteresis distance, -1 until setKeys. isWithinHysteresis throws while it is
     * negative.
     */
    private int hysteresis;
    private KeyboardKey[] keys;
    private KeyboardLayout keyHandler;
    /**
     * Position in a multi-label key's label cycle. It is -1 after a non-repeated press of such a
     * key and 0 after resetKeyTracking.
     */
    private int repeatIndex;
    /**
     * Event time of the last commit made on release. Commits from pressKey store -1, which ends
     * the repeat window at 499.
     */
    private long pressStartTime;
    private long lastEventTime;
    /**
     * Set by release through lockInput and cleared only by onPress. While set, moves, release
     * commits and highlight changes are dropped.
     */
    private boolean ignoreInput;
    /**
     * Set by setKeys. If a listener's onPress swaps the key array during a press or move, the key
     * under the touch is looked up again against the new array.
     */
    private boolean reselectPending;
    /**
     * While true, notifyCallback sends nothing.
     */
    private boolean locked;
    private boolean keyRepeatActive;
    /**
     * Key currently drawn as pressed by highlightKey, or -1 when there is none.
     */
    private int activeIndex;
    /**
     * True only when the press began on a visible non-modifier key while the layout was in text
     * mode. addBatchPoint does nothing otherwise.
     */
    private boolean batchActive;
    private boolean batchEnabled;
    /**
     * True once a gesture is recognised. While set, pressKey commits nothing, no long press is
     * scheduled, and a release ends the gesture instead of committing a key.
     */
    private boolean inBatchInput;
    private BatchDetector batchDetector;
    private String logTag;
    private StringBuilder batchBuilder;
    private KeyboardViewBase.OnGeezKeyListener keyEventListener;

    static {
        PointerTracker.gestureSettings = new GestureSettings();
        PointerTracker.keySpan = 100;
    }

    /**
     * callback, longPressHandler and keyDetector must be non-null. keyIndexHolder is not checked,
     * but resetKeyTracking at the end dereferences it. Each construction also resets the shared
     * gestureSettings.
     */
    PointerTracker(final int pointerId, final KeyboardViewBase.LongPressHandler longPressHandler, final KeyDetector keyDetector, final TrackerCallback callback, final KeyIndexHolder keyIndexHolder, final TypedArray typedArray) {
        this.hysteresis = -1;
        this.activeIndex = -1;
        this.batchActive = false;
        this.batchEnabled = false;
        this.inBatchInput = false;
        this.logTag = "PointerTracker";
        this.batchBuilder = new StringBuilder();
        if (callback == null || longPressHandler == null || keyDetector == null) {
            throw new NullPointerException();
        }
        this.keyIndexHolder = keyIndexHolder;
        this.pointerId = pointerId;
        this.callback = callback;
        this.longPressHandler = longPressHandler;
        this.keyDetector = keyDetector;
        this.keyState = new KeyState(keyDetector);
        this.keyRepeatDelay = 350;
        this.longPressWarningTimeout = (int) (ViewConfiguration.getLongPressTimeout() * 80.0f / 100.0f);
        this.doubleTapWindow = 500;
        this.detectorConfig = new DetectorConfig(typedArray);
        this.trailConfig = new TrailConfig(typedArray);
        this.trailRecorder = new TrailRecorder(this.trailConfig);
        this.batchDetector = new BatchDetector(this.pointerId, this.detectorConfig);
        this.batchDetector.configure(PointerTracker.keySpan, (int) FynGeezApp.getInstance().getTextScale());
        configureGestures();
        this.resetKeyTracking();
    }

    // Squared distance from the point to the nearest point of the key's rectangle, zero inside it.
    private static int distanceSquared(final int touchX, final int touchY, final KeyboardKey keyboardKey) {
        // A null key counts as distance 0, the same as a touch inside a key.
        if (keyboardKey == null) {
            return 0;
        }
        final float left = keyboardKey.left;
        final float width = keyboardKey.width;
        final float top = keyboardKey.top;
        final float height = keyboardKey.height;
        final float x = touchX;
        float clampedX;
        if (x < left) {
            clampedX = left;
        } else if (x > left + width) {
            clampedX = left + width;
        } else {
            clampedX = x;
        }
        final float y = touchY;
        float clampedY;
        if (y < top) {
            clampedY = top;
        } else if (y > top + height) {
            clampedY = top + height;
        } else {
            clampedY = y;
        }
        // For example, with key left 10, width 20 and touch x 35, clampedX is 30 and dx is 5. A
        // touch inside the key's span gives dx 0.
        final float dx = x - clampedX;
        final float dy = y - clampedY;
        return (int) (dx * dx + dy * dy);
    }

    private boolean isModifierKey(final int keyIndex) {
        final KeyboardKey key = this.getKey(keyIndex);
        return key != null && key.modifier;
    }

    private boolean isValidKeyIndex(final int keyIndex) {
        return this.keys != null && keyIndex >= 0 && keyIndex < this.keys.length;
    }

    public static void setKeySpan(final int keySpan) {
        PointerTracker.keySpan = keySpan;
    }

    /**
     * release() is reached only when a gesture was in progress. release calls this method again,
     * but by then inBatchInput is false, so the second call stops early.
     */
    private void cancelBatchInput() {
        this.resetBatch();
        this.batchActive = false;
        if (!this.inBatchInput) {
            return;
        }
        this.inBatchInput = false;
        Logger.log(this.logTag, String.format("[%d] onCancelBatchInput", this.pointerId));
        this.release();
    }

    /**
     * Forgets the last committed key, so the next press on it is not treated as a repeat.
     */
    private void resetKeyTracking() {
        this.keyIndexHolder.index = -1;
        this.repeatIndex = 0;
        this.pressStartTime = -1L;
    }

    private void notifyCallback() {
        if (this.locked) {
            return;
        }
        this.callback.onTrackerState(this, false);
    }

    private static void configureGestures() {
        PointerTracker.gestureSettings.setBatchEnabled(true);
        PointerTracker.gestureSettings.setTrailEnabled(false);
        PointerTracker.gestureSettings.setEnabled(false);
    }

    boolean isOnModifierKey(final int x, final int y) {
        return this.isModifierKey(this.keyDetector.getNearestKey(x, y, null));
    }

    int getTouchX() {
        return this.keyState.getTouchX();
    }

    int getTouchY() {
        if (this.keyState == null) {
            return 0;
        }
        return this.keyState.getTouchY();
    }

    public boolean isModifier() {
        return this.isModifierKey(this.keyState.getKeyIndex());
    }

    public int getDefaultPointerCount() {
        return 1;
    }

    public boolean isBatchEnabled() {
        return this.batchEnabled;
    }

    /**
     * Used for ACTION_CANCEL and when a gesture is cancelled. It cancels pending long-press and
     * repeat timers, ends any gesture, reports the tracked key released, clears its pressed and
     * locked flags, and then ignores input until the next press.
     */
    void release() {
        this.longPressHandler.reset();
        this.cancelBatchInput();
        final int keyIndex = this.keyState.getKeyIndex();
        // This is reported even when the index is -1. Only the flag reset and redraw are guarded.
        this.callback.onKeyStateChange(keyIndex, this, true);
        if (this.isValidKeyIndex(keyIndex)) {
            this.keys[keyIndex].pressed = false;
            this.keys[keyIndex].locked = false;
            this.callback.onKeyUpdate(this.keys[keyIndex]);
        }
        this.lockInput();
    }

    void lockInput() {
        this.ignoreInput = true;
    }

    private void resetBatch() {
    }

    public long getLastEventTime() {
        return this.lastEventTime;
    }

    public TrailRecorder getTrailRecorder() {
        return this.trailRecorder;
    }

    /**
     * Schedules the long-press warning after longPressWarningTimeout, except during a gesture.
     */
    private void notifyKeyPress(final int keyIndex) {
        if (!this.inBatchInput && this.longPressHandler != null) {
            this.longPressHandler.scheduleLongPress(this.longPressWarningTimeout, keyIndex, this);
        }
    }

    void setKeyEventListener(final KeyboardViewBase.OnGeezKeyListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    @Override
    public void onBatchStart() {
    }

    @Override
    public void onBatchCancel() {
    }

    /**
     * Throws on null keys or a negative distance. The distance is stored squared so that it
     * compares directly with distanceSquared; 12.5 gives 156.
     */
    public void setKeys(final KeyboardKey[] keys, final float hysteresisDistance, final KeyboardLayout keyHandler) {
        if (keys == null || hysteresisDistance < 0.0f) {
            throw new IllegalArgumentException();
        }
        this.keyHandler = keyHandler;
        this.keys = keys;
        this.hysteresis = (int) (hysteresisDistance * hysteresisDistance);
        this.reselectPending = true;
    }

    public KeyboardKey getKey(final int keyIndex) {
        return this.isValidKeyIndex(keyIndex) ? this.keys[keyIndex] : null;
    }

    /**
     * The actions are ACTION_DOWN and ACTION_POINTER_DOWN for press, ACTION_MOVE for move,
     * ACTION_UP and ACTION_POINTER_UP for release, and ACTION_CANCEL for cancel. Other actions are
     * ignored.
     */
    public void dispatchAction(final int action, final int x, final int y, final long eventTime, final MotionEvent motionEvent) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            this.onPress(x, y, eventTime);
        } else if (action == MotionEvent.ACTION_MOVE) {
            this.onMoveWithHistory(x, y, eventTime, motionEvent);
        } else if (action == MotionEvent.ACTION_UP) {
            this.onRelease(x, y, eventTime);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            this.onRelease(x, y, eventTime);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            this.release();
        }
    }

    /**
     * trackKey both detects the key and makes it KeyState's tracked key with this touch point. A
     * press on an invisible key returns right after that, so no highlight, repeat or long press
     * starts.
     */
    void onPress(final int x, final int y, final long lastEventTime) {
        int trackKey = this.keyState.trackKey(x, y);
        this.reselectPending = false;
        this.ignoreInput = false;
        this.keyRepeatActive = false;
        this.lastEventTime = lastEventTime;
        KeyboardKey key;
        if (this.isValidKeyIndex(trackKey)) {
            key = this.keys[trackKey];
        } else {
            key = null;
        }
        if (key != null && !key.visible) {
            return;
        }
        // The detector and the trail both start at the down point.
        this.batchActive = (this.keyHandler != null && this.keyHandler.isTextMode() && key != null && !key.modifier);
        if (this.batchActive) {
            this.batchDetector.setKeySpan(PointerTracker.keySpan);
            this.batchDetector.onInput(x, y, lastEventTime, this.pressStartTime, this.getDefaultPointerCount());
            this.trailRecorder.startTrail(x, y, this.batchDetector.elapsed(lastEventTime));
        }
        // Runs before any commit in this press, so it compares against the previous commit stored
        // in keyIndexHolder.
        this.updateRepeat(lastEventTime, trackKey);
        if (this.keyEventListener != null && this.isValidKeyIndex(trackKey)) {
            this.batchActive = (this.keyHandler != null && this.keyHandler.isTextMode() && key != null && !key.modifier);
            this.keyEventListener.onPress(key.getCode());
            if (this.reselectPending) {
                this.reselectPending = false;
                trackKey = this.keyState.trackKey(x, y);
            }
        }
        // Active keys commit on press and start the key repeat. keyRepeatActive then stops
        // onRelease from committing them a second time.
        if (key != null && key.isActive()) {
            this.pressKey(trackKey);
            this.longPressHandler.scheduleKeyRepeat(this.keyRepeatDelay, trackKey, this);
            this.keyRepeatActive = true;
        }
        this.notifyKeyPress(trackKey);
        this.setCurrentKey(trackKey);
    }

    /**
     * Cancels long press and key repeat as soon as the touch maps to a different key. With
     * gestures enabled, the MotionEvent's historical samples are fed in order as non-current
     * points before the current position is handled.
     */
    void onMoveWithHistory(final int x, final int y, final long eventTime, final MotionEvent motionEvent) {
        if (this.keyState != null) {
            final int keyIndex = this.keyState.getKeyIndex();
            final int lookupKey = this.keyState.lookupKey(x, y);
            if (lookupKey != keyIndex && this.longPressHandler != null) {
                this.longPressHandler.cancelKeyRepeat();
                this.longPressHandler.cancelLongPress();
            }
        } else {
            Logger.error(this.logTag, "KeyState is null... shouldn't be");
        }
        if (motionEvent != null && PointerTracker.gestureSettings != null && PointerTracker.gestureSettings.isEnabled()) {
            final int findPointerIndex = motionEvent.findPointerIndex(this.pointerId);
            for (int historySize = motionEvent.getHistorySize(), i = 0; i < historySize; ++i) {
                // The index comes from findPointerIndex on this tracker's pointer id.
                this.addBatchPoint((int) motionEvent.getHistoricalX(findPointerIndex, i), (int) motionEvent.getHistoricalY(findPointerIndex, i), motionEvent.getHistoricalEventTime(i), false, null);
            }
        }
        this.onPointerMove(x, y, eventTime);
    }

    /**
     * A point the detector rejects cancels the whole gesture. When isBatchEnabled() is true the
     * point is only added to the trail. Otherwise a gesture starts over a letter key once the
     * detector allows it, and each later point over a key is passed on as a tap.
     */
    private void addBatchPoint(final int x, final int y, final long eventTime, final boolean isCurrentPoint, final KeyboardKey keyboardKey) {
        if (!this.batchActive || this.batchDetector == null || this.trailRecorder == null) {
            return;
        }
        if (!this.batchDetector.onBatchMove(x, y, eventTime, isCurrentPoint, this)) {
            this.cancelBatchInput();
            return;
        }
        this.trailRecorder.appendPoint(x, y, this.batchDetector.elapsed(eventTime));
        if (this.isBatchEnabled()) {
            return;
        }
        if (!this.inBatchInput && keyboardKey != null && Character.isLetter(keyboardKey.getCode()) && this.batchDetector.shouldStart(this)) {
            this.inBatchInput = true;
        }
        if (this.inBatchInput) {
            if (keyboardKey != null) {
                this.batchDetector.onBatchTap(eventTime, this);
            }
            this.notifyCallback();
        }
    }

    /**
     * Returns true when the new index equals the tracked key, or when the touch is closer to the
     * tracked key's rectangle than the hysteresis radius. For example, with hysteresis 156 and the
     * touch 10 px right of the key, 100 < 156, so the pointer stays on the tracked key. It returns
     * false when there is no valid tracked key.
     */
    private boolean isWithinHysteresis(final int x, final int y, final int keyIndex) {
        if (this.keys == null || this.hysteresis < 0) {
            throw new IllegalStateException("keyboard and/or hysteresis not set");
        }
        final int currentKeyIndex = this.keyState.getKeyIndex();
        if (keyIndex == currentKeyIndex) {
            return true;
        }
        if (this.isValidKeyIndex(currentKeyIndex)) {
            return distanceSquared(x, y, this.keys[currentKeyIndex]) < this.hysteresis;
        }
        return false;
    }

    /**
     * Commits a key. The detector is given its key index buffer with (x, y), and the layout
     * receives that buffer together with the key. A null key only resets the listener's input. The
     * key and time are recorded for updateRepeat.
     */
    private void startKeyPress(final int keyIndex, final float x, final float y, final long pressStartTime) {
        final KeyboardKey key = this.getKey(keyIndex);
        if (key == null) {
            if (this.keyEventListener != null) {
                this.keyEventListener.onInputReset();
            }
            return;
        }
        if (this.keyHandler != null && this.keyDetector != null) {
            final int[] keyIndices = this.keyDetector.getKeyIndices();
            this.keyDetector.getNearestKey(x, y, keyIndices);
            this.keyHandler.dispatchKey(key, keyIndices, false, x, y);
        }
        this.keyIndexHolder.index = keyIndex;
        this.pressStartTime = pressStartTime;
    }

    /**
     * For a key with several labels, a repeat within doubleTapWindow advances repeatIndex
     * cyclically. With 3 labels, a first press gives -1 and quick repeats give 0, 1, 2, 0. A
     * single-label key clears tracking on any non-repeat.
     */
    private void updateRepeat(final long eventTime, final int keyIndex) {
        final KeyboardKey key = this.getKey(keyIndex);
        if (key == null) {
            return;
        }
        final boolean repeated = eventTime < this.pressStartTime + this.doubleTapWindow && keyIndex == this.keyIndexHolder.index;
        if (key.getLabelLength() > 1) {
            if (repeated) {
                this.repeatIndex = (this.repeatIndex + 1) % key.getLabelLength();
            } else {
                this.repeatIndex = -1;
            }
        } else if (!repeated) {
            this.resetKeyTracking();
        }
    }

    /**
     * Writes the latest touch point into array[0] and array[1]. A null array is ignored.
     */
    public void getTouchPosition(final int[] array) {
        if (array != null) {
            array[0] = this.getTouchX();
            array[1] = this.getTouchY();
        }
    }

    public KeyboardKey getKeyAt(final int x, final int y) {
        final int nearestKey = this.keyDetector.getNearestKey(x, y, null);
        if (this.isValidKeyIndex(nearestKey)) {
            return this.getKey(nearestKey);
        }
        return null;
    }

    @Override
    public void onBatchInput(final IndexedBuffers indexedBuffers, final IndexedBuffers indexedBuffers2, final long eventTime) {
        // The listener's text input is cancelled with the samples, then replaced by composing text
        // built from them.
        if (this.keyEventListener != null) {
            this.keyEventListener.onTextInputCancel(indexedBuffers);
            this.keyEventListener.onComposingText(this.buildBatchText(indexedBuffers), "");
        }
    }

    /**
     * Snaps each sample to its nearest key. The previous sample's nearCenter result chooses the
     * detector's mode. A key is appended only when the sample lies within keySpan/2 of that
     * key's center.
     */
    private String buildBatchText(final IndexedBuffers indexedBuffers) {
        this.batchBuilder.setLength(0);
        boolean nearCenter = false;
        for (int i = 0; i < indexedBuffers.size(); ++i) {
            final KeyboardKey key = this.getKey(this.keyDetector.getNearestKeys(indexedBuffers.getXs()[i], indexedBuffers.getYs()[i], null, nearCenter));
            if (key != null) {
                // A sample with no valid key keeps the previous nearCenter value but appends
                // nothing. With keySpan 100, a sample 40 from a key center appends that key and
                // one at 50 does not.
                nearCenter = (key.centerDistance(indexedBuffers.getXs()[i], indexedBuffers.getYs()[i]) < PointerTracker.keySpan / 2);
            }
            if (nearCenter && key != null) {
                this.appendBatchKey(key, this.batchBuilder, true);
            }
        }
        return this.batchBuilder.toString();
    }

    /**
     * The first code is always appended. With skipRepeats, later codes are appended only if they
     * differ from the last character and are letters, so samples h, e, e, l, l, o give "helo".
     * Codes are narrowed to char.
     */
    private void appendBatchKey(final KeyboardKey keyboardKey, final StringBuilder sb, final boolean skipRepeats) {
        if (sb == null) {
            return;
        }
        if (sb.length() == 0) {
            sb.append((char)keyboardKey.getCode());
            return;
        }
        if (!skipRepeats) {
            sb.append((char)keyboardKey.getCode());
        } else if (sb.charAt(sb.length() - 1) != (char)keyboardKey.getCode() && Character.isLetter(Character.toLowerCase(keyboardKey.getCode()))) {
            sb.append((char)keyboardKey.getCode());
        }
        Logger.log(this.logTag, "Batch keys size : " + sb.length());
    }

    @Override
    public void onBatchUpdate(final IndexedBuffers indexedBuffers, final long eventTime) {
        if (this.keyEventListener != null) {
            this.keyEventListener.onTextInputEnd(indexedBuffers, eventTime);
        }
    }

    /**
     * Commits at the key's top-left corner with pressStartTime -1, and does nothing during a
     * gesture.
     */
    void pressKey(final int keyIndex) {
        if (this.inBatchInput) {
            return;
        }
        final KeyboardKey key = this.getKey(keyIndex);
        if (key != null) {
            this.startKeyPress(keyIndex, key.left, key.top, -1L);
        }
    }

    void onRelease(final int x, final int y, final long eventTime) {
        // Both the tracked key and the key under the lift point are reported released, and
        // onKeyDown(-1) is sent, before the gesture and ignore checks.
        this.longPressHandler.reset();
        this.callback.onKeyStateChange(this.keyState.getKeyIndex(), this, true);
        this.callback.onKeyStateChange(this.keyDetector.getNearestKey(x, y, null), this, true);
        this.setCurrentKey(-1);
        int lookupKeyAt = this.keyState.lookupKeyAt(x, y);
        if (this.inBatchInput) {
            // If onBatchEnd returns false, inBatchInput stays set.
            if (this.batchDetector.onBatchEnd(eventTime, 1, this)) {
                this.inBatchInput = false;
            }
            this.notifyCallback();
            return;
        }
        if (this.ignoreInput) {
            return;
        }
        int releaseX = x;
        int releaseY = y;
        // Within hysteresis, the release commits the tracked key at its stored point rather than
        // the key under the finger.
        if (this.isWithinHysteresis(x, y, lookupKeyAt)) {
            lookupKeyAt = this.keyState.getKeyIndex();
            releaseX = this.keyState.getKeyX();
            releaseY = this.keyState.getKeyY();
        }
        // No commit if the key repeat already committed or the key is locked. The key is unlocked
        // in either case.
        if (this.isValidKeyIndex(lookupKeyAt) && !this.keyRepeatActive && !this.keys[lookupKeyAt].locked) {
            this.startKeyPress(lookupKeyAt, releaseX, releaseY, eventTime);
        }
        if (this.isValidKeyIndex(lookupKeyAt)) {
            this.keys[lookupKeyAt].locked = false;
            this.callback.onKeyUpdate(this.keys[lookupKeyAt]);
        }
    }

    /**
     * When the new index is valid and there is no tracked key, the new key becomes tracked and
     * pressed. When the touch leaves the tracked key's hysteresis, the old key is released to the
     * listener and the new one pressed; otherwise nothing changes. When the new index is invalid
     * and the touch leaves hysteresis, the tracked key is replaced by that invalid index.
     */
    private void onPointerMove(final int x, final int y, final long eventTime) {
        if (this.ignoreInput) {
            return;
        }
        final int keyIndex = this.keyState.getKeyIndex();
        int newKeyIndex = this.keyState.lookupKey(x, y);
        if (keyIndex != newKeyIndex) {
            this.longPressHandler.cancelKeyRepeat();
            this.longPressHandler.cancelLongPress();
        }
        final KeyboardKey key = this.getKey(keyIndex);
        if (PointerTracker.gestureSettings.isEnabled()) {
            this.addBatchPoint(x, y, eventTime, true, this.getKey(newKeyIndex));
            // During a gesture, the tracked key loses its pressed look and no key switching
            // happens.
            if (this.inBatchInput) {
                if (key != null) {
                    key.pressed = false;
                    this.callback.onKeyUpdate(key);
                    this.callback.onKeyStateChange(keyIndex, this, false);
                }
                return;
            }
        }
        if (this.isValidKeyIndex(newKeyIndex)) {
            if (key == null) {
                if (this.keyEventListener != null) {
                    final KeyboardKey newKey = this.getKey(newKeyIndex);
                    this.keyEventListener.onPress(newKey.getCode());
                    // This is the same re-lookup as in onPress, in case the listener installed a
                    // new key array.
                    if (this.reselectPending) {
                        this.reselectPending = false;
                        newKeyIndex = this.keyState.lookupKey(x, y);
                    }
                }
                this.keyState.setKey(newKeyIndex, x, y);
                this.notifyKeyPress(newKeyIndex);
            } else if (!this.isWithinHysteresis(x, y, newKeyIndex)) {
                if (this.keyEventListener != null) {
                    key.locked = false;
                    this.keyEventListener.onRelease(key.getCode());
                }
                this.resetKeyTracking();
                if (this.keyEventListener != null) {
                    final KeyboardKey newKey = this.getKey(newKeyIndex);
                    this.keyEventListener.onPress(newKey.getCode());
                    if (this.reselectPending) {
                        this.reselectPending = false;
                        newKeyIndex = this.keyState.lookupKey(x, y);
                    }
                }
                this.keyState.setKey(newKeyIndex, x, y);
                this.notifyKeyPress(newKeyIndex);
                if (keyIndex != newKeyIndex) {
                    this.callback.onKeyStateChange(keyIndex, this, true);
                }
            }
        } else if (key != null && !this.isWithinHysteresis(x, y, newKeyIndex)) {
            if (this.keyEventListener != null) {
                this.keyEventListener.onRelease(key.getCode());
            }
            this.resetKeyTracking();
            this.keyState.setKey(newKeyIndex, x, y);
            this.longPressHandler.cancelLongPress();
            this.longPressHandler.cancelKeyRepeat();
            if (keyIndex != newKeyIndex) {
                this.callback.onKeyStateChange(keyIndex, this, true);
            }
        }
        // The highlight follows KeyState only when the looked-up index differed from the old one.
        if (keyIndex != newKeyIndex) {
            this.setCurrentKey(this.keyState.getKeyIndex());
        }
    }

    /**
     * Moves the pressed flag from the previous active key to the new one and redraws both, also
     * reporting the previous key as released. It does nothing if the index is unchanged or while
     * input is ignored.
     */
    private void highlightKey(final int activeIndex) {
        if (this.ignoreInput) {
            return;
        }
        final int previousIndex = this.activeIndex;
        this.activeIndex = activeIndex;
        if (activeIndex != previousIndex) {
            if (this.isValidKeyIndex(previousIndex) && this.keys[previousIndex] != null) {
                this.keys[previousIndex].pressed = false;
                this.callback.onKeyUpdate(this.keys[previousIndex]);
                this.callback.onKeyStateChange(previousIndex, this, true);
            }
            if (this.isValidKeyIndex(activeIndex) && this.keys[activeIndex] != null) {
                this.keys[activeIndex].pressed = true;
                this.callback.onKeyUpdate(this.keys[activeIndex]);
            }
        }
    }

    private void setCurrentKey(final int keyIndex) {
        this.highlightKey(keyIndex);
        // This is sent even when highlightKey returned early.
        this.callback.onKeyDown(keyIndex, this);
    }

    interface TrackerCallback {
        void onKeyDown(final int keyIndex, final com.raltetra.fyngeez.ui.PointerTracker tracker);

        void onKeyStateChange(final int keyIndex, final com.raltetra.fyngeez.ui.PointerTracker tracker, final boolean released);

        void onTrackerState(final PointerTracker tracker, final boolean state);

        void onKeyUpdate(KeyboardKey key);
    }

    /**
     * Keeps apart the touch point from the latest detection, which every lookup overwrites, and
     * the tracked key with its point, which only setKey changes. lookupKey and lookupKeyAt only
     * detect; trackKey also makes the result the tracked key.
     */
    private static class KeyState {
        private final KeyDetector detector;
        private int touchX;
        private int touchY;
        private int keyIndex;
        private int keyX;
        private int keyY;

        KeyState(final KeyDetector detector) {
            this.keyIndex = -1;
            this.detector = detector;
        }

        int getKeyIndex() {
            return this.keyIndex;
        }

        int getKeyX() {
            return this.keyX;
        }

        int getKeyY() {
            return this.keyY;
        }

        int getTouchX() {
            return this.touchX;
        }

        int getTouchY() {
            return this.touchY;
        }

        private int detectKey(final int touchX, final int touchY) {
            this.touchX = touchX;
            this.touchY = touchY;
            return this.detector.getNearestKey(touchX, touchY, null);
        }

        int trackKey(final int touchX, final int touchY) {
            final int detectKey = this.detectKey(touchX, touchY);
            this.setKey(detectKey, touchX, touchY);
            return detectKey;
        }

        int lookupKey(final int x, final int y) {
            return this.detectKey(x, y);
        }

        int lookupKeyAt(final int x, final int y) {
            return this.detectKey(x, y);
        }

        int setKey(final int keyIndex, final int keyX, final int keyY) {
            this.keyIndex = keyIndex;
            this.keyX = keyX;
            this.keyY = keyY;
            return keyIndex;
        }
    }

    /**
     * Mutable index supplied by the creator, where -1 means no committed key.
     */
    static class KeyIndexHolder {
        int index;

        KeyIndexHolder() {
            this.index = -1;
        }
    }
}
