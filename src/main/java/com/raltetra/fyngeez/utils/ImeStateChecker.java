package com.raltetra.fyngeez.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Tells whether this app's keyboard is enabled in the system input-method settings.
 */
public class ImeStateChecker {

    public static boolean check(Context context, InputMethodManager inputMethodManager) {
        for (InputMethodInfo info : inputMethodManager.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
