/*
 * Draws the current gesture stroke as a round-capped polyline inside a child view that is added
 * lazily to the preview placer. updateTracker acts only after setPreviewPlacer has run and drawing
 * is enabled. It then stores the tracker and invalidates the view, whose onDraw reads that
 * tracker's trail points. release detaches the view and drops the tracker, so the next update
 * builds a new view.
 */
package com.raltetra.fyngeez.gesture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.raltetra.fyngeez.ui.DrawingPreviewPlacerView;
import com.raltetra.fyngeez.ui.PointerTracker;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.IndexedBuffers;

/**
 * Draws the trail of a gesture stroke in the preview placer, in the skin's key text colour.
 */
public class GestureOverlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and rewound on every draw instead of being allocated per frame.
     */
    private final Path path = new Path();
    private DrawingPreviewPlacerView placer;
    private TrailView trailView;
    private boolean drawingEnabled;
    private PointerTracker tracker;

    public GestureOverlay(TypedArray attrs) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width comes from the trail attribute, and is 8 pixels when the attribute is
        // absent.
        paint.setStrokeWidth(new TrailConfig(attrs).width);
    }

    public void setPreviewPlacer(DrawingPreviewPlacerView placer) {
        this.placer = placer;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    /**
     * Redraws the trail of the tracker's stroke.
     */
    public void updateTracker(PointerTracker tracker) {
        if (!drawingEnabled || placer == null) {
            return;
        }
        this.tracker = tracker;
        if (trailView == null) {
            trailView = new TrailView(placer.getContext());
            placer.addView(trailView);
        }
        trailView.invalidate();
    }

    public void release() {
        if (trailView != null && placer != null) {
            placer.removeView(trailView);
        }
        trailView = null;
        tracker = null;
    }

    public void setSkin(Skin skin) {
        // The paint is shared with onDraw, so a new colour shows at the next redraw.
        paint.setColor(skin.normalKeyTextColor);
    }

    private class TrailView extends View {
        TrailView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (tracker == null) {
                return;
            }
            IndexedBuffers points = tracker.getTrailRecorder().getPoints();
            int[] xs = points.getXs();
            int[] ys = points.getYs();
            // Trail points are keyboard-relative, and adding the origin moves them into placer
            // coordinates: origin (0, 600) and point (40, 25) draw at (40, 625).
            int[] origin = placer.getKeyboardOrigin();
            path.rewind();
            for (int i = 0; i < xs.length; i++) {
                if (i == 0) {
                    path.moveTo(origin[0] + xs[i], origin[1] + ys[i]);
                } else {
                    path.lineTo(origin[0] + xs[i], origin[1] + ys[i]);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
