package com.raltetra.fyngeez;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Saves SharedPreferences edits, using apply() when it is available. */
public class EditorCompat {
    /**
     * Looked up once when the class loads; null when Editor has no apply(), which sends every call
     * straight to commit().
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class<? extends SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            return null;
        }
    }

    /**
     * A backward compatible SharedPreferences.Editor.apply. If possible uses
     * {@code Editor.apply}, but if not available falls back to {@code Editor.commit}.
     */
    @SuppressWarnings("PMD.EmptyCatchBlock")
    public static void apply(final SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        // Reached when apply() is missing or its invocation threw, so the edit is still written,
        // synchronously.
        editor.commit();
    }
}
