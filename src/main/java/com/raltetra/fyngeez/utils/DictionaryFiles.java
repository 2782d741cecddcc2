/*
 * Builds paths inside a "dict" folder under the app's files directory. The folder is created on
 * each lookup if it is missing, but the named file never is.
 */
package com.raltetra.fyngeez.utils;

import com.raltetra.fyngeez.FynGeezApp;

import java.io.File;

public class DictionaryFiles {

    private static File dictionaryDir() {
        final File dir = new File(FynGeezApp.getInstance().getFilesDir(), "dict");
        //noinspection ResultOfMethodCallIgnored
        if(!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File getDictionaryFolder(final String fileName) {
        return new File(dictionaryDir(), fileName);
    }
}
