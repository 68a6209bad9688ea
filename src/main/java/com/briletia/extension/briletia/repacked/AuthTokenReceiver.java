/*
 * Takes an auth token from a broadcast, stores it on the RealtimeDbListenerService it was built
 * with, then persists the service's config.
 */
package com.briletia.extension.briletia.repacked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AuthTokenReceiver extends BroadcastReceiver {

        public final RealtimeDbListenerService service;

        public AuthTokenReceiver(RealtimeDbListenerService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Every throwable, including one from saving, is swallowed silently.
            try {
                String token = intent.getStringExtra("authToken");
                // A missing or empty token is ignored, so this receiver never clears a stored
                // token.
                if (token == null || token.isEmpty()) return;
                service.authToken = token;
                service.saveConfigToPrefs();
                Log.i("RealtimeDbListenerSvc", "RealtimeDbListenerService: auth token updated via broadcast");
            } catch (Throwable ignored) {}
        }
    }
