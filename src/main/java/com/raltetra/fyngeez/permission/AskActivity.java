/*
 * Runs one runtime permission request for Ask. It reads the request id and the permission names
 * from the starting intent, and may show a rationale dialog before asking the system. It then
 * splits the system's answer into granted and denied lists and passes them to Ask.deliver under
 * the same id. Both the dialog's cancel button and the system result end with Ask.deliver followed
 * by finish.
 */
package com.raltetra.fyngeez.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Translucent helper that Ask starts (with NEW_TASK when asked from a service): shows the
 * rationale if needed, requests the permissions and reports the result back to Ask.
 */
public class AskActivity extends Activity {

    /**
     * This is the only code sent with requestPermissions, so onRequestPermissionsResult does not
     * check it.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * The id comes from Ask and is 0 when the extra is missing. It is sent back unchanged so Ask
     * can match the result.
     */
    private int requestId;
    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getIntExtra(Ask.EXTRA_REQUEST_ID, 0);
        permissions = getIntent().getStringArrayExtra(Ask.EXTRA_PERMISSIONS);
        // With nothing to ask, the activity closes without calling Ask.deliver.
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        // Both fields are still read from the intent first, so a recreated activity can still
        // deliver the result of the pending request.
        if (savedInstanceState != null) {
            // the request is already on screen
            return;
        }
        String rationale = getIntent().getStringExtra(Ask.EXTRA_RATIONALE);
        boolean showRationale = getIntent().getBooleanExtra(Ask.EXTRA_RATIONALE_FIRST, false);
        // The rationale is wanted if the caller forced it or if any one permission asks for it.
        // For example, with two permissions where only the second returns true, the dialog is
        // still wanted.
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        // A missing or empty rationale skips the dialog even when one is wanted.
        if (showRationale && !TextUtils.isEmpty(rationale)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(AskActivity.this, permissions, REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports every permission as denied without asking the system.
                            Ask.deliver(requestId, new ArrayList<String>(), Arrays.asList(permissions));
                            finish();
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Positions past the end of grantResults count as denied. An interrupted request gives
        // empty arrays, which delivers two empty lists.
        for (int i = 0; i < requested.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(requested[i]);
            } else {
                denied.add(requested[i]);
            }
        }
        Ask.deliver(requestId, granted, denied);
        finish();
    }
}
