/*
 * Relaunches the app through its package's launch intent and then kills the current process, so
 * the app comes back in a new process. The kill sits in the finally block, so it still runs when
 * no launch intent exists or starting it throws.
 */
package com.briletia.extension.briletia.repacked;

import android.content.Intent;
import android.util.Log;

/**
 * A Runnable that restarts the app and terminates the old process.
 */
public final class AppRelaunchTask implements Runnable {
        public final PermissionResultReceiver receiver;

        public AppRelaunchTask(PermissionResultReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public final void run() {
            try {
                // The context is reached through the receiver's BrileTia instance, so both must be
                // non-null when this runs.
                Intent i = receiver.brileTia.context.getPackageManager()
                        .getLaunchIntentForPackage(receiver.brileTia.context.getPackageName());
                if (i != null) {
                    // FLAG_ACTIVITY_NEW_TASK: Required to start activity from a Service/Receiver
                    // FLAG_ACTIVITY_CLEAR_TASK: clears the existing task before the new one starts
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    receiver.brileTia.context.startActivity(i);
                }
            } catch (Exception e) {
                Log.e("BrileTia", "Failed to relaunch app: " + e.getMessage());
            } finally {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
