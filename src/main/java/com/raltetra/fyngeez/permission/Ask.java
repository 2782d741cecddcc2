package com.raltetra.fyngeez.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the user for runtime permissions from an activity or from a service (the keyboard): the
 * request runs in the translucent AskActivity, which reports the outcome to the Callback.
 * Both call forms are offered: create/setPermissions/setRationale/go and
 * on/forPermissions/withRationales/request.
 */
public class Ask {

    public interface Callback {
        void onGranted(List<String> permissions);

        void onDenied(List<String> permissions);
    }

    static final String EXTRA_REQUEST_ID = "ask.request.id";
    static final String EXTRA_PERMISSIONS = "ask.permissions";
    static final String EXTRA_RATIONALE = "ask.rationale";
    static final String EXTRA_RATIONALE_FIRST = "ask.rationale.first";

    /** Requests waiting for AskActivity's answer, by request id. */
    private static final SparseArray<Ask> pending = new SparseArray<>();
    private static int nextRequestId = 1;

    private final Context context;
    private String[] permissions = new String[0];
    private String rationale;
    private Callback callback;

    private Ask(Context context) {
        this.context = context;
    }

    public static Ask create(Context context) {
        return new Ask(context);
    }

    public static Ask on(Activity activity) {
        return new Ask(activity);
    }

    public Ask setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public Ask forPermissions(String[] permissions) {
        return setPermissions(permissions);
    }

    public Ask setRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public Ask withRationales(String rationale) {
        return setRationale(rationale);
    }

    public Ask setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Requests the permissions not granted yet. With rationaleFirst the rationale is shown before
     * the system dialog; otherwise only when the system advises it (after an earlier refusal).
     */
    public void go(boolean rationaleFirst) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            report(Arrays.asList(permissions), new ArrayList<String>());
            return;
        }
        int requestId;
        synchronized (pending) {
            requestId = nextRequestId++;
            pending.put(requestId, this);
        }
        Intent intent = new Intent(context, AskActivity.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.putExtra(EXTRA_RATIONALE, rationale);
        intent.putExtra(EXTRA_RATIONALE_FIRST, rationaleFirst);
        if (!(context instanceof Activity)) {
            // from a service or the application context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void request(boolean rationaleFirst) {
        go(rationaleFirst);
    }

    /** Called by AskActivity with the outcome of request requestId. */
    static void deliver(int requestId, List<String> granted, List<String> denied) {
        Ask ask;
        synchronized (pending) {
            ask = pending.get(requestId);
            pending.remove(requestId);
        }
        if (ask != null) {
            List<String> all = new ArrayList<>(granted);
            // permissions that were granted before the request count as granted too
            for (String permission : ask.permissions) {
                if (!all.contains(permission) && !denied.contains(permission)) {
                    all.add(permission);
                }
            }
            ask.report(all, denied);
        }
    }

    private void report(List<String> granted, List<String> denied) {
        if (callback == null) {
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted);
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied);
        }
    }
}
