package com.raltetra.fyngeez;

import android.content.Context;

import java.io.File;

/**
 * The auto-text word set of one locale, kept like the user dictionary in its own file. The suggester
 * holds it as its auto-text dictionary and only releases it.
 */
public class AutoTextDictionary extends UserDictionary {

    public AutoTextDictionary(Context context, EthiopicIME ime, String locale, int typeId) {
        super(new File(context.getFilesDir(), "auto_words_" + locale));
    }
}
