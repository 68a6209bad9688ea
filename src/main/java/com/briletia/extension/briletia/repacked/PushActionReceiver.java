/*
 * Routes push broadcasts to BrileTia by action. The push action calls PushReceived, and the click
 * action calls PushClicked with a click timestamp read from shared preferences. Any other action
 * is ignored.
 */
package com.briletia.extension.briletia.repacked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briletia.extension.briletia.BrileTia;

/**
 * Receives foreground broadcasts and forwards them to the extension listeners via BrileTia.
 */
public final class PushActionReceiver extends BroadcastReceiver {

    public final BrileTia brileTia;

    public PushActionReceiver(BrileTia brileTia) {
        this.brileTia = brileTia;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Missing title or message extras are passed on as empty strings, never null.
        final String title = intent.getStringExtra("title");
        final String message = intent.getStringExtra("message");
        
        if ("com.briletia.extension.BrileTia.ACTION_PUSH".equals(action)) {
            brileTia.PushReceived(title != null ? title : "", message != null ? message : "");
        } else if ("com.briletia.extension.briletia.ACTION_PUSH_CLICK".equals(action)) {
            // Extract pending click timestamp from SharedPreferences if available.
            long clickTimestamp = 0;
            try {
                // The timestamp stays 0 when the key is absent or reading preferences throws. It
                // is read here but not cleared.
                clickTimestamp = context.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE).getLong("pending_click_ts", 0);
            } catch (Throwable ignored) {
            }
            brileTia.PushClicked(title != null ? title : "", message != null ? message : "", clickTimestamp);
        }
    }

}
