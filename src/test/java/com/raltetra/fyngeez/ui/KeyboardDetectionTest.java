package com.raltetra.fyngeez.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Which key a touch point gets: the nearest key within the allowance, and the in-row neighbour the
 * layout adds as a second candidate.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardDetectionTest {

    @Test
    public void nearestKeyWithinAllowanceAndNeighbourCandidate() {
        // keys a, b, c: 90 px wide with 10 px gaps, 50 px tall
        KeyboardRow row = KeyboardLayout.createRow("abc", null);
        for (int i = 0; i < 3; i++) {
            row.keys[i].left = i * 100;
            row.keys[i].width = 90;
            row.keys[i].height = 50;
        }
        KeyboardLayout layout = KeyboardLayout.createKeyboard(new ArrayList<>(Arrays.asList(row)), Locale.ENGLISH);
        ProximityKeyDetector detector = new ProximityKeyDetector(20f);
        detector.computeKeys(layout, null);

        int[] nearby = detector.getKeyIndices();
        assertEquals(1, detector.getNearestKey(140, 25, nearby));
        assertEquals('b', nearby[0]);
        assertEquals(1, detector.getNearestKey(96, 25, null));
        assertEquals(-1, detector.getNearestKey(140, 75, null));
        // above the keyboard the allowance doubles
        assertEquals(1, detector.getNearestKey(140, -25, null));
        detector.setOffset(0, -30);
        assertEquals(-1, detector.getNearestKey(140, 5, null));

        layout.setSlideAllowance(20f);
        assertEquals(-1, layout.computeNearbyKeys(row.keys[1], 140, 25)[1]);
        assertEquals('a', layout.computeNearbyKeys(row.keys[1], 101, 25)[1]);
    }
}
