/*
 * Turns raw MotionEvents into single-pointer actions for the tracker with index 0, so a second
 * finger is handled as a release of the first touch rather than a parallel press. It remembers the
 * previous event's pointer count and the key released when a second finger landed, and acts on the
 * transition between counts. Synthetic events are built with MotionEvent.obtain, dispatched to the
 * tracker and recycled.
 */
package com.raltetra.fyngeez.ui;

import android.util.Log;
import android.view.MotionEvent;

import com.raltetra.fyngeez.utils.IntPairs;

public final class TouchHandler {
    private static final String TAG;
    private KeyboardKey lastKey;
    /**
     * Pointer count of the previous event, starting at 1. Every event that passes the null check
     * updates it.
     */
    private int lastPointerCount;
    /**
     * Reused pair buffer that receives the tracker's touch position.
     */
    private int[] coords;

    static {
        TAG = "j";
    }

    public TouchHandler() {
        this.lastPointerCount = 1;
        this.coords = IntPairs.create();
    }

    private static void sendEvent(final int action, final float x, final float y, final long downTime, final long eventTime, final PointerTracker pointerTracker, final KeyDetector keyDetector) {
        // The event is recycled right after dispatch, so the tracker must not keep a reference to
        // it.
        final MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        try {
            pointerTracker.dispatchAction(event.getAction(), (int) event.getX(), (int) event.getY(), event.getEventTime(), event);
        } finally {
            event.recycle();
        }
    }

    public void handleTouch(final MotionEvent motionEvent, final KeyDetector keyDetector, final KeyboardViewBase keyboardViewBase) {
        if (motionEvent == null || keyDetector == null || keyboardViewBase == null) {
            keyboardViewBase.updatePreview(null, false, null);
            return;
        }
        final int pointerCount = motionEvent.getPointerCount();
        final int lastPointerCount = this.lastPointerCount;
        this.lastPointerCount = pointerCount;
        // With two or more fingers on consecutive events, nothing reaches the tracker, and only
        // the preview and mini keyboard are closed.
        if (pointerCount > 1 && lastPointerCount > 1) {
            keyboardViewBase.updatePreview(null, false, null);
            keyboardViewBase.dismissMiniKeyboard(false);
            return;
        }
        final PointerTracker tracker = keyboardViewBase.getOrCreatePointer(0);
        final int actionMasked = motionEvent.getActionMasked();
        final int actionIndex = motionEvent.getActionIndex();
        final long eventTime = motionEvent.getEventTime();
        final long downTime = motionEvent.getDownTime();
        // Any lift or cancel closes the preview and the mini keyboard.
        if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            keyboardViewBase.updatePreview(null, false, null);
            keyboardViewBase.dismissMiniKeyboard(false);
        }
        if (lastPointerCount == 1 && pointerCount == 1) {
            // An event from the tracker's own pointer is forwarded unchanged. Any other pointer id
            // is resent as a fresh single-pointer event with the masked action.
            if (motionEvent.getPointerId(actionIndex) == tracker.pointerId) {
                tracker.dispatchAction(motionEvent.getAction(), (int) motionEvent.getX(actionIndex), (int) motionEvent.getY(actionIndex), motionEvent.getEventTime(), motionEvent);
                return;
            }
            sendEvent(actionMasked, motionEvent.getX(actionIndex), motionEvent.getY(actionIndex), downTime, eventTime, tracker, keyDetector);
        } else if (lastPointerCount == 1 && pointerCount == 2) {
            // A second finger going down releases the first pointer at its last touch position.
            tracker.getTouchPosition(this.coords);
            final int first = IntPairs.getFirst(this.coords);
            final int second = IntPairs.getSecond(this.coords);
            this.lastKey = tracker.getKeyAt(first, second);
            sendEvent(MotionEvent.ACTION_UP, first, second, downTime, eventTime, tracker, keyDetector);
        } else if (lastPointerCount == 2 && pointerCount == 1) {
            final int x = (int) motionEvent.getX(actionIndex);
            final int y = (int) motionEvent.getY(actionIndex);
            final KeyboardKey keyAt = tracker.getKeyAt(x, y);
            // Only a key different from the one released at 1→2 gets a synthetic down. If this
            // event is itself ACTION_UP, an up follows at once, making a full tap.
            if (this.lastKey != keyAt) {
                keyboardViewBase.updatePreview(null, true, tracker);
                sendEvent(MotionEvent.ACTION_DOWN, x, y, downTime, eventTime, tracker, keyDetector);
                if (actionMasked == MotionEvent.ACTION_UP) {
                    sendEvent(MotionEvent.ACTION_UP, x, y, downTime, eventTime, tracker, keyDetector);
                }
            }
        } else {
            // Reached for transitions such as 1 to 3 or 3 to 1 pointers, which are only logged.
            Log.w(TouchHandler.TAG, "Unknown touch panel behavior: pointer count is " + pointerCount + " (previously " + lastPointerCount + ")");
        }
    }
}
