package com.raltetra.fyngeez.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Weak Handler implementation
 *
 */
public class WeakHandler<T> extends Handler {

    /**
     * Weak reference to the Handlers owner
     */
    private final WeakReference<T> owner;

    /**
     * Constructor using the default Looper.
     */
    public WeakHandler(T owner) {
        // Binds the handler to the calling thread's looper.
        this(owner, Looper.myLooper());
    }

    /**
     * Accesses the Handlers owner
     */
    public T getOwner() {
            // Returns null once the owner has been collected, so callers must check before using
            // it.
            return this.owner.get();
    }

    /**
     * Constructor using an explicit Looper.
     */
    public WeakHandler(T owner, Looper looper) {
        super(looper);
        // Rejecting null here means a null from getOwner always signals a collected owner.
        if (owner == null) {
            throw new NullPointerException("ownerInstance is null");
        }
        this.owner = new WeakReference<T>(owner);
    }
}
