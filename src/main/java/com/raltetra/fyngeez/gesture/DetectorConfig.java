package com.raltetra.fyngeez.gesture;

import android.content.res.TypedArray;

import com.raltetra.fyngeez.utils.FractionUtils;

/**
 * Thresholds of the batch detector, as fractions of the key span, read from the keyboard view's
 * attributes.
 */
public class DetectorConfig {
    /**
     * Travel after the press before a gesture may start.
     */
    public final float startDistance;
    /**
     * Travel between two recorded points.
     */
    public final float sampleDistance;

    public DetectorConfig(TypedArray attrs) {
        startDistance = FractionUtils.getFraction(attrs, 46, 0.6f);
        sampleDistance = FractionUtils.getFraction(attrs, 47, 0.1f);
    }
}
