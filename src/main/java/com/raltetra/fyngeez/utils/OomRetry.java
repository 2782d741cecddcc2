package com.raltetra.fyngeez.utils;

import android.util.Log;

/**
 * Provides a way to retry a memory intensive operation, in order to sleep and wait for memory to be freed.
 */
public class OomRetry {

    private static final OomRetry INSTANCE = new OomRetry();

    public static OomRetry getInstance() {
        return INSTANCE;
    }

    /**
     * Reset at the start of every runWithRetry on the shared instance.
     */
    private int retries = 0;

    private void reset() {
        retries = 0;
    }

    /**
     * Runs runnable with retries on OOM, and throws on failure if rethrow is {@code true}.
     * @return {@code true} if the operation was success, {@code false} if it failed (only if rethrow is {@code false}).
     */
    public boolean runWithRetry(String tag, MemoryOperation operation, boolean rethrowOnFailure) {
        reset();
        boolean retry = true;
        while (retry) {
            try {
                operation.perform();
                return true;
            } catch (OutOfMemoryError ex) {
                Log.w(tag, "WOW! No memory for operation... I'll try to release some.");
                retry = awaitMemory(tag, ex);
                // When rethrowOnFailure is false, the loop ends and the method returns false.
                if(!retry && rethrowOnFailure) throw ex;
            }
        }
        return false;
    }

    /**
     * Waits one second, requesting garbage collection on every other attempt (not reliable), so we give a
     * chance to the system to collect from some other background app.
     * @return true if it should retry to execute it again.
     */
    @SuppressWarnings("unused")
    private boolean awaitMemory(String tag, Throwable e) {
        // GC is requested when retries is 0, 2, 4 or 6. Retries 0 to 5 sleep, so the operation
        // runs at most 7 times with about 6 s of waiting.
        if(retries % 2 == 0) {
            System.gc();
        }
        if (retries++ <= 5) try {
            Thread.sleep(1000L);
            return true;
        } catch (InterruptedException e1) {
            Log.e(tag, "Sleep was interrupted.");
        }
        return false;
    }

    public interface MemoryOperation {
        /**
         * Performs the memory intensive operation.
         */
        void perform();
    }
}
