package com.raltetra.fyngeez.ui;

public class KeyData {
    public String label = null;
    public int keyIndex = 0;
    public boolean enabled = false;
    
    public KeyData() {
        super();
    }
    
    public KeyData(String charsToAdd, String languageTag, int delay, boolean swapKeys, boolean replaceDuplicates) {
        super();
        label = languageTag;
        keyIndex = delay;
        enabled = swapKeys;
    }
}
