package com.raltetra.fyngeez.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {
    /**
     * The cached pool runs each task at once, on an idle thread or a new one, with no thread
     * limit.
     */
    final static Executor executor = Executors.newCachedThreadPool();

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    /** Hands the rest of a background task (view work) back to the main thread. */
    public static void runOnMainThread(Runnable r) {
        MainThreadExecutor.execute(r);
    }
}
