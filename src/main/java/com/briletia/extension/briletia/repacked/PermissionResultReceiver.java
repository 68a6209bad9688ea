/*
 * Listens for per-permission result broadcasts. When POST_NOTIFICATIONS is reported granted, it
 * schedules AppRelaunchTask on the main thread 300 ms later, which restarts the app and kills the
 * current process. Any other permission, or a denial, is only logged.
 */
package com.briletia.extension.briletia.repacked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briletia.extension.briletia.BrileTia;

/**
 * Receives runtime permission results broadcasted by PermissionRequestActivity.
 */
public final class PermissionResultReceiver extends BroadcastReceiver {

    /**
     * AppRelaunchTask reads the app context through this field.
     */
    public final BrileTia brileTia;

    public PermissionResultReceiver(BrileTia brileTia) {
        this.brileTia = brileTia;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String permission = intent.getStringExtra("permission");
        // A missing granted extra reads as false, so such broadcasts are treated as denials.
        final boolean granted = intent.getBooleanExtra("granted", false);

        Log.i("BrileTia", "Permission result received: " + permission + " granted=" + granted);

        // Only handle granted POST_NOTIFICATIONS results
        if (permission != null && permission.equals("android.permission.POST_NOTIFICATIONS") && granted) {
            Log.i("BrileTia", "POST_NOTIFICATIONS granted — restarting app to activate listener.");

            // Restart the app so the listener starts in a fresh process.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new AppRelaunchTask(this),
                    300
            );
        } else {
            Log.w("BrileTia", "Required permission denied or irrelevant permission: " + permission);
        }
    }

}
