/*
 * Holds a font name, a size change and a flag for the system face on Latin text; the five-argument
 * constructor sets only these three fields.
 */
package com.raltetra.fyngeez.ui;

public class FontData {
    public String fontName = null;
    public int sizeDelta = 0;
    public boolean systemFaceForLatin = false;
    
    public FontData() {
        super();
    }
    
    public FontData(String charsToAdd, String name, int delta, boolean systemFace, boolean replaceDuplicates) {
        super();
        fontName = name;
        sizeDelta = delta;
        systemFaceForLatin = systemFace;
    }
}
