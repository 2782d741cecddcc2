/*
 * Keeps one process-wide, lazily created cache that maps font asset paths to Typeface objects, so
 * each asset is loaded from assets only once. An empty name gets Typeface.DEFAULT without caching,
 * and a load failure is logged and replaced by a built-in typeface.
 */
package com.raltetra.fyngeez.prefs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

public class TypefaceCache {

    private static TypefaceCache instance = null;
    private final ArrayMap<String, Typeface> typefaces = new ArrayMap<>();

    private TypefaceCache(){

    }

    public static TypefaceCache getInstance(){
        if (instance == null) {
            instance = new TypefaceCache();
        }
        return instance;
    }

    /**
     * On a failed load "Default Bold" is cached as DEFAULT_BOLD, while any other name gets DEFAULT
     * without being cached, so later calls try the asset again.
     */
    public Typeface getTypeface(Context context, String fontName){
        if (TextUtils.isEmpty(fontName))
            return Typeface.DEFAULT;
        if (!typefaces.containsKey(fontName)) {
            try {
                typefaces.put(fontName, Typeface.createFromAsset(context.getAssets(), fontName));
            } catch (Exception e) {
                e.printStackTrace();
                if (fontName.equals("Default Bold")){
                    Typeface bold = Typeface.DEFAULT_BOLD;
                    typefaces.put(fontName, bold);
                    return bold;
                }else{
                    return Typeface.DEFAULT;
                }
            }
        }
        return typefaces.get(fontName);
    }
}
