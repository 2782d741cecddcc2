package com.raltetra.fyngeez.gesture;

import com.raltetra.fyngeez.utils.IndexedBuffers;

/**
 * Turns one pointer's moves into a gesture (batch) stroke: it records the points, decides when the
 * stroke has travelled far enough to count as a gesture, and hands the points to the listener.
 */
public class BatchDetector {

    public interface BatchInputListener {
        void onBatchStart();

        void onBatchCancel();

        void onBatchInput(IndexedBuffers points, IndexedBuffers strokePoints, long eventTime);

        void onBatchUpdate(IndexedBuffers points, long eventTime);
    }

    private final int pointerId;
    private final DetectorConfig config;
    private final IndexedBuffers points = new IndexedBuffers(128);
    private int keySpan;
    private int keyboardHeight;
    private long downTime;
    private int lastX, lastY;
    private float travelled;

    public BatchDetector(int pointerId, DetectorConfig config) {
        this.pointerId = pointerId;
        this.config = config;
    }

    public void configure(int keySpan, int keyboardHeight) {
        this.keySpan = keySpan;
        this.keyboardHeight = keyboardHeight;
    }

    public void setKeySpan(int keySpan) {
        this.keySpan = keySpan;
    }

    /**
     * Starts a stroke at the press point.
     */
    public void onInput(int x, int y, long time, long lastCommitTime, int pointerCount) {
        points.reset();
        downTime = time;
        lastX = x;
        lastY = y;
        travelled = 0;
        points.append(x, y, pointerId, 0);
    }

    public int elapsed(long time) {
        return (int) (time - downTime);
    }

    /**
     * Records the point once it is a sample distance from the last one. A point far below the
     * keyboard ends the stroke (false).
     */
    public boolean onBatchMove(int x, int y, long time, boolean isCurrent, BatchInputListener listener) {
        if (keyboardHeight > 0 && y > keyboardHeight * 2) {
            return false;
        }
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        if (distance >= config.sampleDistance * keySpan) {
            travelled += distance;
            lastX = x;
            lastY = y;
            points.append(x, y, pointerId, elapsed(time));
        }
        return true;
    }

    public boolean shouldStart(BatchInputListener listener) {
        if (travelled >= config.startDistance * keySpan) {
            listener.onBatchStart();
            return true;
        }
        return false;
    }

    public void onBatchTap(long time, BatchInputListener listener) {
        listener.onBatchUpdate(points, time);
    }

    public boolean onBatchEnd(long time, int pointerCount, BatchInputListener listener) {
        listener.onBatchInput(points, points, time);
        return true;
    }
}
