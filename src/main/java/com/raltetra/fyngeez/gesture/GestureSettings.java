/*
 * Holds three flags that all start false; the setters overwrite them, and isEnabled reads back
 * only the general flag.
 */
package com.raltetra.fyngeez.gesture;

/**
 * Switches for gesture (batch) input, shared by all pointer trackers.
 */
public class GestureSettings {
    private boolean batchEnabled;
    private boolean trailEnabled;
    private boolean enabled;

    public void setBatchEnabled(boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }

    public void setTrailEnabled(boolean trailEnabled) {
        this.trailEnabled = trailEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
