/*
 * Finds the key whose squared distance from the touch point, shifted by the inherited offset, is
 * smallest and below a squared threshold, and writes its character, cased by getCharCase, into
 * slot 0 of the caller's array. getNearestKeys also fills later slots with keys that led the
 * search earlier in the scan.
 */
package com.raltetra.fyngeez.ui;

import java.util.ArrayList;
import java.util.List;

public class ProximityKeyDetector extends KeyDetector {
    private final int maxDistance;
    private final int minDistance;

    public ProximityKeyDetector(float baseDimen) {
        // Squared search radius; touches above the keyboard use twice that.
        minDistance = (int) (baseDimen * baseDimen);
        maxDistance = minDistance * 2;
    }

    @Override
    protected int getKeyIndexCount() {
        // Called from the base class's field initialiser before this constructor body runs, so it
        // returns a constant.
        return 1;
    }

    @Override
    public int getNearestKey(float x, float y, int[] nearby) {
        final KeyboardKey[] keys = getKeys();
        final int touchX = (int) toLocalX(x);
        final int touchY = (int) toLocalY(y);
        // Uses the raw y, before the offset is added; only keys strictly closer than the threshold
        // count, so the first of equally close keys wins.
        int closestKeyDist = y < 0 ? maxDistance : minDistance;
        int closestKeyIndex = -1;
        for (int i = 0, count = keys.length; i < count; i++) {
            final KeyboardKey key = keys[i];
            final int dist = key.squaredDistance(touchX, touchY);
            if (dist < closestKeyDist) {
                closestKeyDist = dist;
                closestKeyIndex = i;
            }
        }
        if (nearby != null && closestKeyIndex != -1) {
            KeyboardKey k = keys[closestKeyIndex];
            nearby[0] = k.getCharCase(0, isCompactLayout(k));
        }
        return closestKeyIndex;
    }
    public boolean isCompactLayout(KeyboardKey key) {
        return layout != null && layout.isCompact();
    }


    @Override
    public int getNearestKeys(int x, int y, int[] nearby, boolean skip) {
        final KeyboardKey[] keys = getKeys();
        final int touchX = (int) toLocalX(x);
        final int touchY = (int) toLocalY(y);
        int closestKeyDist = y < 0 ? maxDistance : minDistance;
        int closestKeyIndex = -1;
        List<Integer> recent = new ArrayList<Integer>();
        for (int i = 0, count = keys.length; i < count; i++) {
            final KeyboardKey key = keys[i];
            final int dist = key.squaredDistance(touchX, touchY);
            if (dist < closestKeyDist) {
                if(nearby != null && nearby.length > 0) {
                    // recent keeps at most nearby.length indices, dropping the oldest first, and
                    // gains one each time a closer key appears.
                    if(recent.size() >= nearby.length) {
                        recent.remove(0);
                    }
                    recent.add(i);
                }
                closestKeyDist = dist;
                closestKeyIndex = i;
            }
        }
        if (nearby != null && closestKeyIndex != -1) {
            nearby[0] = keys[closestKeyIndex].getCharCase(0, isCompactLayout(keys[closestKeyIndex]));
            for(int i = 1; i < recent.size() ; i++) {
                // Newest earlier leaders come first: leaders at indices 4, 7 and 9 with three
                // slots give nearby[1] from key 7 and nearby[2] from key 4.
                nearby[i] = keys[recent.get(recent.size() - 1 - i)].getCode();
            }
            recent.clear();
        }
        return closestKeyIndex;
    }

}
