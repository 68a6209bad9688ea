/*
 * Applies a notification sound setting from a broadcast to the RealtimeDbListenerService it holds.
 * It stores the sound name, resolves it to a URI, persists the config and recreates the
 * notification channel.
 */
package com.briletia.extension.briletia.repacked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class NotificationSoundReceiver extends BroadcastReceiver {

        public final RealtimeDbListenerService service;

        public NotificationSoundReceiver(RealtimeDbListenerService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            try {
                String sound = intent.getStringExtra("notificationSound");
                // A missing extra becomes an empty string, so the stored sound is still
                // overwritten. What the empty value resolves to is decided by resolveSoundUri.
                if (sound == null) sound = "";
                // Update in-memory fields and persist
                service.notificationSound = sound;
                service.soundUri = service.resolveSoundUri(sound);
                service.saveConfigToPrefs();
                Log.i("RealtimeDbListenerSvc", "RealtimeDbListenerService: notification sound updated via broadcast: " + sound);
                // Recreate the notification channel to apply the new sound
                service.createNotificationChannel();
            } catch (Throwable e) {
                // Failures are only logged as warnings and never rethrown.
                Log.w("RealtimeDbListenerSvc", "Failed to handle UPDATE_SOUND broadcast: " + e.getMessage());
            }
        }
    }
