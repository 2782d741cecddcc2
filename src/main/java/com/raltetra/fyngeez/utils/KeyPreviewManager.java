/*
 * Manages the pop-up key previews and the mini keyboard above a keyboard, all as child views of
 * one placer view. Preview views move between an idle queue and an active queue, and a map ties
 * each pressed key to its active view. obtainPreview assigns views, placePreview positions them
 * and showPreview makes them visible. A delayed dismiss goes through a handler that releases the
 * key's view later, and a new request for that key cancels the pending release. Each view carries
 * its show and dismiss animators in its tag, taken from an external skin when one is set or from
 * built-in resources otherwise.
 */
package com.raltetra.fyngeez.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.PreviewView;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.DrawingPreviewPlacerView;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.MiniKeyboardView;
import com.raltetra.fyngeez.ui.PreviewParams;
import com.raltetra.fyngeez.ui.Refreshable;
import com.raltetra.fyngeez.ui.Skin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class KeyPreviewManager {
    /**
     * The handler acts on this what value, and each such message carries the key as its obj.
     */
    private static final int MSG_DISMISS = 32648;

    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    private Context context;
    private final List<KeyboardKey> margined = new ArrayList<>();
    /**
     * Idle views belong to no key. Active views are queued in the order they were assigned, so the
     * head is the oldest and is reclaimed first when the pool is full.
     */
    private final Queue<PreviewView> idleViews = new LinkedList<>();
    private final Queue<PreviewView> activeViews = new LinkedList<>();
    private PreviewHandler handler;

    private DrawingPreviewPlacerView previewPlacer;
    /**
     * A view is the value of at most one key, because it is taken from the idle queue or removed
     * from its previous key before it is mapped.
     */
    private final Map<KeyboardKey, PreviewView> viewByKey = new HashMap<>();
    private HashMap<Integer, PreviewView> viewsByIndex = new HashMap<>();
    private Skin skin;
    private String tag = "PreViewTextTool";
    /**
     * This caps the total of idle and active views that obtainPreview creates; setCompactMode
     * resets it to 2 or 5.
     */
    private int maxPreviews = 10;
    private Refreshable listener;

    public KeyPreviewManager(Context context, DrawingPreviewPlacerView previewPlacer) {
        // A delayed release waits 12 ms before the key's view is freed.
        this.handler = new PreviewHandler(this, 12);
        this.context = context;
        this.previewPlacer = previewPlacer;
        initPreviews();
    }

    /**
     * The flip-in animator's start makes the target visible, and its end asks the listener given
     * to showMiniKeyboard to refresh.
     */
    private Animator loadFlipInAnimator(final View target, int animId) {
        Animator anim = AnimatorInflater.loadAnimator(target.getContext(), animId);
        anim.setTarget(target);
        anim.setInterpolator(decelerateInterpolator);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                showPreview(target, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.refresh();
            }

        });
        return anim;
    }

    /**
     * Animators go to the views stored under keys 0 to size minus one; a missing key yields null,
     * which attachAnimators ignores.
     */
    private void initPreviews() {
        if (viewsByIndex == null)
            return;
        for (int i = 0; i < viewsByIndex.size(); i++) {
            attachAnimators(viewsByIndex.get(i));
        }
    }

    /**
     * This replaces the view's tag, so a later animated showPreview or dismissPreview plays the
     * flip animators, and the end of the flip-out hides the view.
     */
    public void attachFlipAnimators(View view) {
        Animator showAnim = loadFlipInAnimator(view, R.animator.mini_keyboard_flip_in);
        Animator dismissAnim = loadDismissAnimator(view, R.animator.mini_keyboard_flip_out);
        view.setTag(new ShowHideAnimators(showAnim, dismissAnim));
    }

    public void attachAnimators(View view) {
        if (view == null)
            return;
        if (skin != null && skin.external) {
            skin.createResource();
            Animator showAnim = skin.getAnimation(ResourceKeys.PREVIEW_SHOW_ANIM);
            if (showAnim != null) {
                showAnim.setTarget(view);
                showAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Passing false makes showPreview only set visibility instead of calling
                        // the running show animator again.
                        showPreview(view, false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
            }
            Animator dismissAnim = skin.getAnimation(ResourceKeys.PREVIEW_DISMISS_ANIM);
            if (dismissAnim != null) {
                dismissAnim.setTarget(view);
                dismissAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the skin's dismiss animation ends, the view is set to GONE.
                        dismissPreview(false, view);
                    }
                });
            }
            // The tag is replaced only when the skin supplies both animators; otherwise it keeps
            // its old value, and a new view with no tag just appears and disappears.
            if (dismissAnim != null && showAnim != null)
                view.setTag(new ShowHideAnimators(showAnim, dismissAnim));
        } else {
            Animator showAnim = loadShowUpAnimator(view, R.animator.key_preview_show_up_lxx);
            Animator dismissAnim = loadDismissAnimator(view, R.animator.key_preview_dismiss_lxx);
            view.setTag(new ShowHideAnimators(showAnim, dismissAnim));
        }
    }


    /**
     * Same as the flip-in loader, but the end of the animation does nothing.
     */
    private Animator loadShowUpAnimator(final View target, int animId) {
        Animator anim = AnimatorInflater.loadAnimator(target.getContext(), animId);
        anim.setTarget(target);
        anim.setInterpolator(decelerateInterpolator);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                showPreview(target, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        return anim;
    }


    /**
     * The size stays the same and the left margin becomes minus the width minus 5, so a view 80
     * wide sits at x = -85, fully left of the placer.
     */
    private void placeOffscreen(View target) {
        ViewLayoutUtil.setLayoutSizeAndMargins(target, -target.getWidth() - 5, 0, target.getWidth(),
                target.getHeight());
    }


    /**
     * Creates the missing preview views up front, off-screen and invisible
     */
    private void createPreviewViews() {
        // This only tops up the pool: with maxPreviews 5, 1 active and 2 idle it creates 2, and a
        // negative count creates none.
        int count = maxPreviews - activeViews.size() - idleViews.size();
        for (int i = 0; i < count; i++) {
            // Placeholder key, used only for its previewOffset. Its code of -1000000 makes
            // isPreviewSuppressed true for it.
            KeyboardKey k = new KeyboardKey(String.valueOf(i).charAt(0));
            k.keyCode = -1000000;
            PreviewView previewView = new PreviewView(context);
            attachAnimators(previewView);
            previewView.setContent(i + "", false, k.previewOffset, tag);
            previewView.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

            // New views start hidden and off-screen and take no visible space until obtainPreview
            // assigns them and placePreview moves them.
            previewView.setVisibility(View.GONE);
            previewPlacer.addView(previewView);
            //place offscreen
            placeOffscreen(previewView);
            idleViews.add(previewView);
        }
    }

    /**
     * obtainPreview also cancels any pending dismiss for this key. A key without a view gets none,
     * and a view that exists but is not shown is left mapped and active.
     */
    private void releaseKeyPreview(boolean animate, KeyboardKey key) {
        View previewView = obtainPreview(key, true);
        if (previewView == null || !previewView.isShown()) {
            return;
        }
        // With animate, the view is hidden when its dismiss animation ends, but it goes back to
        // idle now, so it can be reassigned while still animating out.
        dismissPreview(animate, previewView);

        viewByKey.remove(key);
        idleViews.add((PreviewView) previewView);
        activeViews.remove(previewView);
    }

    /**
     * This rebuilds every pooled view's animators so that each tag matches the current skin.
     */
    public void reattachAllViews() {
        for (View view : activeViews) {
            attachAnimators(view);
        }
        for (View view : idleViews) {
            attachAnimators(view);
        }
    }


    /**
     * When the animation ends, a non-animated dismissPreview sets the target to GONE.
     */
    private Animator loadDismissAnimator(final View target, int animId) {
        Animator anim = AnimatorInflater.loadAnimator(target.getContext(), animId);
        anim.setTarget(target);
        anim.setInterpolator(decelerateInterpolator);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismissPreview(false, target);
            }
        });
        return anim;
    }

    /**
     * With animate and a ShowHideAnimators tag, hiding is left to the dismiss animator's end
     * listener; otherwise the view is set to GONE at once.
     */
    public void dismissPreview(boolean animate, View popupPreview) {
        if (popupPreview == null) {
            Logger.warn(tag, "dismissKeyPreview: preview view is null");
            return;
        }

        if (animate) {
            Object tag = popupPreview.getTag();
            if (tag != null && tag instanceof ShowHideAnimators) {
                ((ShowHideAnimators) tag).dismiss();
                return;
            }
        }
        popupPreview.setVisibility(View.GONE);
    }

    /**
     * This replaces any release already queued for the key; an obtainPreview call for the same key
     * before the delay passes cancels it.
     */
    public void dismissKeyPreviewDelayed(boolean animate, KeyboardKey key) {
        handler.scheduleDismiss(key, animate);
    }

    /**
     * The listener is stored for the flip-in end callback, and the view is animated only when flip
     * animators were attached. miniKeyboard must be a MiniKeyboardView or the cast throws.
     */
    public void showMiniKeyboard(KeyboardKey key, View miniKeyboard, int availableWidth, int[] origin, boolean attachAnimators, boolean bringToFront, int[] position, Refreshable listener, PreviewParams params) {
        this.listener = listener;
        placeMiniKeyboard(key, (MiniKeyboardView) miniKeyboard, availableWidth, origin, bringToFront, position, params);
        if (attachAnimators)
            attachFlipAnimators(miniKeyboard);
        showPreview(miniKeyboard, attachAnimators);
    }

    /**
     * availableWidth is the width available and origin is an (x, y) offset pair. The keyboard is
     * centred over the key: with left 100, key width 40, w 200 and x offset 0, x = 20. centerType
     * is -1 when pinned to the left edge, 1 when pinned to the right, and 0 when centred.
     */
    private void placeMiniKeyboard(KeyboardKey key, MiniKeyboardView miniKeyboard, int availableWidth, int[] origin, boolean bringToFront, int[] location, PreviewParams params) {
        if (miniKeyboard == null) {
            return;
        }
        int w = miniKeyboard.getMeasuredWidth();
        int h = miniKeyboard.getMeasuredHeight();
        int x = (int) (key.left - (w - key.width) / 2 + IntPairs.getFirst(origin));
        int centerType = 0;
        // If the keyboard is too far left, it is pinned to the params' left edge,
        // params.location[0] past the origin.
        if (x < IntPairs.getFirst(origin)) {
            x = IntPairs.getFirst(origin) + params.location[0];
            centerType = -1;
        }
        // If it is too far right, its right edge is aligned with params.location[0] +
        // params.width. With origin x 0, width 300, w 200, key left 250 and key width 40, x = 170
        // overflows, becomes 0 + 300 - 200 = 100, and centerType is 1.
        if (x + w > availableWidth + IntPairs.getFirst(origin)) {
            x = IntPairs.getFirst(origin) + params.location[0] + params.width - w;
            centerType = 1;
        }
        // These final clamps keep the view inside [origin, origin + availableWidth] even after the
        // params-based edge placement.
        if (x < IntPairs.getFirst(origin)) {
            x = IntPairs.getFirst(origin);
        }
        if (x + w > IntPairs.getFirst(origin) + availableWidth) {
            x = IntPairs.getFirst(origin) + availableWidth - w;
        }

        miniKeyboard.applyPadding(params.padding);
        // With custom positioning, params.positionIndex replaces the computed edge state.
        if (!params.customPosition)
            miniKeyboard.setCenterType(centerType);
        else
            miniKeyboard.setCenterType(params.positionIndex);
        // The bottom of the keyboard sits on the key's top: top 300 and h 120 give y = 180 plus
        // the y offset.
        int y = (int) (key.top - h + IntPairs.getSecond(origin));

        // When location is given, it receives the final x and y for the caller.
        if (location != null) {
            location[0] = x;
            location[1] = y;
        }

        Logger.log(tag, "placeView: x = " + x + " y=" + y);

        ViewLayoutUtil.setLayoutSizeAndMargins(miniKeyboard, x, y, w, h);
        if (bringToFront) {
            miniKeyboard.bringToFront();
        }

        // The pivot is at the bottom centre, so scale and rotation animations grow out of the key.
        miniKeyboard.setPivotX(w / 2f);
        miniKeyboard.setPivotY(h);
    }

    /**
     * The preview is centred over the key and clamped into the available width like the mini
     * keyboard. By default it ends rowSpacing pixels above the key: top 300, h 120 and spacing 10
     * give y = 170. popupType 0 instead lines its bottom up with the key bottom plus the spacing
     * and bottom padding.
     */
    private void placePreview(KeyboardKey key, PreviewView previewView, int availableWidth, int[] origin, int w, int h, PreviewParams params) {
        if (previewView == null) {
            return;
        }

        // The division is in floats: left 100, key width 40 and w 81 give 100 - 20.5 = 79.5,
        // truncated to 79.
        int x = (int) (key.left - (w - (int) key.width) / 2f + IntPairs.getFirst(origin));
        if (x < IntPairs.getFirst(origin)) {
            x = IntPairs.getFirst(origin);
        }
        if (x + w > availableWidth + IntPairs.getFirst(origin)) {
            x = availableWidth + IntPairs.getFirst(origin) - w;
        }
        int y = (int) (key.top - h - params.rowSpacing + IntPairs.getSecond(origin));
        // With top 300, key height 60, spacing 10, bottom padding 8 and h 120, y = 300 + 60 + 10 +
        // 8 - 120 = 258.
        if (params.popupType == 0) {
            y = (int) (key.top + key.height + params.rowSpacing + previewView.getPaddingBottom() - h
                    + IntPairs.getSecond(origin));
        }

        ViewLayoutUtil.setLayoutSizeAndMargins(previewView, x, y, w, h);

        previewView.setPivotX(w / 2f);
        previewView.setPivotY(h);
    }

    /**
     * The view is first made VISIBLE; with animate it then plays the show animator in its tag, and
     * a view without one simply appears.
     */
    public void showPreview(View view, boolean animate) {
        if (view == null)
            return;
        view.setVisibility(View.VISIBLE);
        if (!animate) {
            view.setVisibility(View.VISIBLE);
        } else {
            Object tag = view.getTag();
            if (tag != null && tag instanceof ShowHideAnimators) {
                ((ShowHideAnimators) tag).show();
            }
        }
    }

    /**
     * Through obtainPreview, each call cancels the key's pending release and reuses the view the
     * key already has.
     */
    public void showKeyPreview(KeyboardKey key, int availableWidth, int[] origin, boolean animate, int w, int h,
                               PreviewParams params) {
        if (isPreviewSuppressed(key)) {
            return;
        }

        View previewView = obtainPreview(key, false);
        placePreview(key, (PreviewView) previewView, availableWidth, origin, w, h, params);
        showPreview(previewView, animate);
    }

    /**
     * Cancels the key's pending dismiss first, so a key pressed again keeps its current view. A
     * key with no view gets, in order of preference: an idle view, a new view while the count is
     * below maxPreviews, or the oldest active view. With existingOnly set, the method only looks up
     * and returns null instead of assigning.
     */
    public PreviewView obtainPreview(KeyboardKey key, boolean existingOnly) {
        handler.cancelScheduled(key);
        PreviewView previewView = null;
        if (!viewByKey.containsKey(key)) {
            if (existingOnly)
                return null;

            if (idleViews.isEmpty()) {
                // When the pool is full, the oldest active view is taken, its previous key is
                // unmapped, and it goes to the back of the queue as the newest.
                if (activeViews.size() >= maxPreviews) {
                    //first get the active key preview that's first out of the queue
                    previewView = activeViews.remove();
                    //now find the key the active preview belonged to
                    KeyboardKey xKey = null;
                    // The map is searched by view identity; if no key holds the view, xKey stays
                    // null and removing null changes nothing.
                    for (Map.Entry<KeyboardKey, PreviewView> ent : viewByKey.entrySet()) {
                        if (ent.getValue() == previewView) {
                            xKey = ent.getKey();
                            break;
                        }
                    }
                    //remove it from the map
                    viewByKey.remove(xKey);
                    viewByKey.put(key, previewView);
                    activeViews.add(previewView);
                } else {
                    // Views made here are measured at size 0 and hidden; placePreview later gives
                    // them their real size.
                    previewView = new PreviewView(context);
                    attachAnimators(previewView);
                    previewView
                            .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec
                                    .makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
                    //we don't have a free view, and can have more previews...

                    previewView.setVisibility(View.GONE);
                    previewPlacer.addView(previewView);

                    viewByKey.put(key, previewView);
                    activeViews.add(previewView);
                }
            } else {
                previewView = idleViews.remove();
                viewByKey.put(key, previewView);
                activeViews.add(previewView);
            }
        }
        //if we already have a view...
        previewView = viewByKey.get(key);
        return previewView;
    }

    /**
     * Null keys and keys with codes at or below 0 or equal to 10 get no preview; the placeholders
     * with code -1000000 are among them.
     */
    public boolean isPreviewSuppressed(KeyboardKey key) {
        return key == null || key.getCode() <= 0 || isNoPreviewCode(key.getCode());
    }

    /**
     * Every active view is returned to idle, every placer child including the mini keyboard is
     * made INVISIBLE, and idle views are moved off-screen.
     */
    public void recycleAll() {

        for (PreviewView preview : activeViews) {
            dismissPreview(false, preview);
            idleViews.add(preview);
        }

        for (int i = 0; i < previewPlacer.getChildCount(); i++) {
            View v = previewPlacer.getChildAt(i);
            v.setVisibility(View.INVISIBLE);
        }
        for (View view : idleViews) {
            placeOffscreen(view);
        }
        activeViews.clear();
        // Pending releases stay queued, but with the map empty they find no view for their key and
        // do nothing.
        viewByKey.clear();
    }

    /**
     * Lowering the cap removes no views already made; obtainPreview just stops creating new ones
     * while the active count is at or above it.
     */
    public void setCompactMode(boolean compactMode) {
        maxPreviews = compactMode ? 2 : 5;
        createPreviewViews();
    }

    private boolean isNoPreviewCode(int code) {
        // 10 is the line feed (enter) code
        return code <= 0 || code == 10;
    }

    /**
     * Every pooled view gets new animators so that it uses this skin's animations.
     */
    public void setSkin(Skin skin) {
        this.skin = skin;
        reattachAllViews();
    }

    /**
     * Stored in a view's tag. show and dismiss each cancel the other's running animator and do not
     * restart their own if it is already running, so repeated calls during an animation have no
     * effect.
     */
    private static class ShowHideAnimators extends AnimatorListenerAdapter {
        private final Animator showAnimator;
        private final Animator hideAnimator;

        public ShowHideAnimators(Animator showAnimator, Animator hideAnimator) {
            this.showAnimator = showAnimator;
            this.hideAnimator = hideAnimator;
        }

        public void dismiss() {
            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            if (hideAnimator.isRunning()) {
                return;
            }
            hideAnimator.start();
        }

        public void show() {
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            if (showAnimator.isRunning()) {
                return;
            }
            showAnimator.start();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }
    }

    /**
     * Holds the manager weakly, so messages that arrive after the manager is collected are
     * dropped.
     */
    private static class PreviewHandler extends Handler {

        private final long delayMillis;
        private final WeakReference<KeyPreviewManager> ownerRef;

        public PreviewHandler(KeyPreviewManager owner, long delayMillis) {
            this.delayMillis = delayMillis;
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            KeyPreviewManager manager = ownerRef.get();
            if (manager == null) {
                return;
            }
            if (msg.what == KeyPreviewManager.MSG_DISMISS) {
                // arg1 carries the animate flag as 1 or 0.
                manager.releaseKeyPreview(msg.arg1 > 0, (KeyboardKey) msg.obj);
            }
        }

        public void scheduleDismiss(KeyboardKey key, boolean animate) {
            // Removing first keeps at most one pending release per key.
            cancelScheduled(key);
            Message msgNext = obtainMessage(MSG_DISMISS, key);
            msgNext.arg1 = animate ? 1 : 0;
            sendMessageDelayed(msgNext, delayMillis);
        }

        public void cancelScheduled(KeyboardKey key) {
            // Only MSG_DISMISS messages whose obj is this same key object are removed.
            removeMessages(MSG_DISMISS, key);
        }
    }
}
