/*
 * Requests the runtime permissions named in the launching intent, sends one broadcast per
 * permission result, then finishes. onCreate drops permissions that are already granted. If none
 * remain, it reports every original permission as granted without showing a dialog. Otherwise it
 * asks for the rest, and onRequestPermissionsResult broadcasts what the system returns. In that
 * second path, permissions filtered out as already granted get no broadcast.
 */
package com.briletia.extension.briletia.repacked;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to request runtime permissions and broadcast the results.
 */
public final class PermissionRequestActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String[] permissions = intent.getStringArrayExtra("permissions");
        // -1 is the default when the extra is absent, and that value is echoed in every result
        // broadcast.
        final int requestCode = intent.getIntExtra("requestCode", -1);

        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }

        // Filter out permissions already granted to avoid unnecessary requests
        List<String> toRequest = new ArrayList<>();
        for (String p : permissions) {
            try {
                // Below API 23 nothing is added, so toRequest stays empty and every permission is
                // reported granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        toRequest.add(p);
                    }
                }
            } catch (Exception ignored) {
                // If the check throws, the permission is requested anyway rather than assumed
                // granted.
                toRequest.add(p);
            }
        }

        String[] permsToRequest = toRequest.toArray(new String[0]);
        if (permsToRequest.length == 0) {
            // All already granted — report results and finish immediately.
            for (String p : permissions) {
                sendPermissionResult(p, true, requestCode);
            }
            finish();
            return;
        }

        // Request only the missing permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permsToRequest, requestCode);
        } else {
            // Should not be reached (we check above), but handle gracefully.
            for (String p : permsToRequest) {
                sendPermissionResult(p, true, requestCode);
            }
            finish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null) {
            finish();
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            // If grantResults is shorter than permissions, the extra permissions are reported as
            // denied.
            boolean granted = (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
            sendPermissionResult(p, granted, requestCode);
        }
        // finish this activity once all results are reported
        finish();
    }

    /**
     * Broadcasts one permission result with the permission name, grant flag and request code as
     * extras. Send failures are only logged, so callers never see an exception.
     */
    public final void sendPermissionResult(String permission, boolean granted, int requestCode) {
        try {
            Intent broadcast = new Intent("com.briletia.extension.briletia.ACTION_PERMISSIONS_RESULT");
            broadcast.putExtra("permission", permission);
            broadcast.putExtra("granted", granted);
            broadcast.putExtra("requestCode", requestCode);
            sendBroadcast(broadcast);
        } catch (Exception e) {
            Log.e("PermissionRequester", "Failed to broadcast permission result: " + e.getMessage());
        }
    }
}
