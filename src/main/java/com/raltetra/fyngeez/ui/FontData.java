package com.raltetra.fyngeez.ui;

public class FontData {
    public String label = null;
    public int keyIndex = 0;
    public boolean enabled = false;
    
    public FontData() {
        super();
    }
    
    public FontData(String charsToAdd, String languageTag, int delay, boolean swapKeys, boolean replaceDuplicates) {
        super();
        label = languageTag;
        keyIndex = delay;
        enabled = swapKeys;
    }
}
