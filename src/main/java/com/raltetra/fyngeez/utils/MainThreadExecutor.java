package com.raltetra.fyngeez.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread: the UI updates that follow work done on BackgroundExecutor.
 */
public abstract class MainThreadExecutor {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable r) {
        handler.post(r);
    }
}
