package com.raltetra.fyngeez.gesture;

import com.raltetra.fyngeez.utils.IndexedBuffers;

/**
 * The points of one pointer's trail, with their times since the press.
 */
public class TrailRecorder {
    private final IndexedBuffers points = new IndexedBuffers(64);

    public TrailRecorder(TrailConfig config) {
    }

    /**
     * Starts a new trail at the press point.
     */
    public void startTrail(int x, int y, int elapsedMs) {
        points.reset();
        points.append(x, y, 0, elapsedMs);
    }

    public void appendPoint(int x, int y, int elapsedMs) {
        points.append(x, y, 0, elapsedMs);
    }

    public IndexedBuffers getPoints() {
        return points;
    }
}
