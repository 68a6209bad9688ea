/*
 * Wraps a listener service for App Inventor: the designer properties only fill public fields, and
 * StartListener copies them into the intent that starts RealtimeDbListenerService. After that, the
 * running service sees later changes in just two places: NotificationSound and UpdateAuthToken,
 * which both broadcast within the app. On Android 13 and later, when notifications aren't
 * permitted, StartListener opens PermissionRequestActivity and returns without starting anything.
 * The constructor registers the receivers that turn the service's push and click broadcasts into
 * this component's PushReceived and PushClicked events.
 */
package com.briletia.extension.briletia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.briletia.extension.briletia.repacked.PermissionRequestActivity;
import com.briletia.extension.briletia.repacked.PermissionResultReceiver;
import com.briletia.extension.briletia.repacked.PushActionReceiver;
import com.briletia.extension.briletia.repacked.RealtimeDbListenerService;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

/**
 * Listens to Firebase Realtime Database paths in a foreground service and posts each new entry as
 * a notification.
 */
@DesignerComponent(version = 1, nonVisible = true,
        description = "Listens to Firebase Realtime Database paths and posts each new entry as a notification.")
@SimpleObject(external = true)
public final class BrileTia extends AndroidNonvisibleComponent {

    /**
     * The screen's context, used for every intent, broadcast and preference access below.
     */
    public final Context context;
    public String foregroundTitle = "";
    public boolean pollingMode = false;
    /**
     * Defaults match the designer defaults below: 300000 ms is five minutes between polling
     * windows, and 10000 ms is a ten-second window.
     */
    public long pollingIntervalMs = 300000L;
    public long pollingConnectWindowMs = 10000L;
    public int notificationIconResId = 0;
    /**
     * 3600000 ms is one hour.
     */
    public long dedupWindowMs = 3600000L;
    public String notificationSound = "default";

    /**
     * The receivers are registered when the component is built, not in StartListener, so
     * broadcasts reach this instance's events whenever the service is running.
     */
    public BrileTia(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();

        // One receiver handles both the new-entry action and the notification-tap action.
        IntentFilter pushFilter = new IntentFilter("com.briletia.extension.BrileTia.ACTION_PUSH");
        pushFilter.addAction("com.briletia.extension.briletia.ACTION_PUSH_CLICK");
        RealtimeDbListenerService.registerAppReceiver(context, new PushActionReceiver(this), pushFilter);
        RealtimeDbListenerService.registerAppReceiver(context, new PermissionResultReceiver(this),
                new IntentFilter("com.briletia.extension.briletia.ACTION_PERMISSIONS_RESULT"));
    }

    @SimpleFunction(description = "Starts listening to the comma-separated paths of the database.")
    public void StartListener(String dbUrl, String authToken, String listenPaths) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // go straight to starting the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            // Once granted, PermissionResultReceiver relaunches the app and StartListener runs again.
            Intent request = new Intent(context, PermissionRequestActivity.class);
            request.putExtra("permissions", new String[]{"android.permission.POST_NOTIFICATIONS"});
            // PermissionRequestActivity reads these two extras to make its request.
            request.putExtra("requestCode", 1001);
            context.startActivity(request);
            // Returning here means no service start is attempted without the permission;
            // BrileTiaTest checks that no service intent is sent on this branch.
            return;
        }
        Intent intent = new Intent(context, RealtimeDbListenerService.class);
        intent.putExtra("dbUrl", dbUrl);
        intent.putExtra("authToken", authToken);
        // String.split does no trimming: "alerts, news" gives " news" with a leading space.
        // Trailing empty pieces are dropped, so "a," gives just "a". A null listenPaths throws
        // NullPointerException before anything is started.
        intent.putExtra("listenPaths", listenPaths.split(","));
        // These values are a snapshot taken at this call, so changing a property later has no
        // effect until StartListener runs again.
        intent.putExtra("foregroundTitle", foregroundTitle);
        intent.putExtra("pollingMode", pollingMode);
        intent.putExtra("pollingIntervalMs", pollingIntervalMs);
        intent.putExtra("pollingConnectWindowMs", pollingConnectWindowMs);
        intent.putExtra("notificationIconResId", notificationIconResId);
        intent.putExtra("dedupWindowMs", dedupWindowMs);
        intent.putExtra("notificationSound", notificationSound);
        // From API 26 (O) a background start must use startForegroundService, and the service then
        // has to go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @SimpleFunction(description = "Stops listening and removes the ongoing notification.")
    public void StopListener() {
        // The tests show that destroying the service removes its ongoing notification (id 1401)
        // and clears its listening flag.
        context.stopService(new Intent(context, RealtimeDbListenerService.class));
    }

    @SimpleFunction(description = "Gives the running listener a new auth token for its next connection.")
    public void UpdateAuthToken(String authToken) {
        Intent intent = new Intent("com.briletia.UPDATE_AUTH");
        // setPackage keeps the broadcast inside this app. The service's receivers take it
        // asynchronously.
        intent.setPackage(context.getPackageName());
        intent.putExtra("authToken", authToken);
        // RealtimeDbStreamTask reads the token once per connection, so an open stream keeps its
        // old token until it reconnects.
        context.sendBroadcast(intent);
    }

    @DesignerProperty(defaultValue = "")
    @SimpleProperty(description = "Title of the ongoing notification; empty for the app's name.")
    public void ForegroundTitle(String title) {
        foregroundTitle = title;
    }

    @DesignerProperty(editorType = "boolean", defaultValue = "False")
    @SimpleProperty(description = "Connects for a window at each interval instead of streaming.")
    public void PollingMode(boolean enabled) {
        pollingMode = enabled;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "300000")
    @SimpleProperty
    public void PollingIntervalMs(long ms) {
        // The stream task sleeps this long after each polling window, so one cycle lasts this
        // interval plus the connect window.
        pollingIntervalMs = ms;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "10000")
    @SimpleProperty
    public void PollingConnectWindowMs(long ms) {
        // This is both the polling deadline and the read timeout in RealtimeDbStreamTask. A value
        // of 0 becomes a 1 ms read timeout, never an unlimited one.
        pollingConnectWindowMs = ms;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "0")
    @SimpleProperty(description = "Drawable resource id of the small icon; 0 for the default.")
    public void NotificationIconResId(int resId) {
        notificationIconResId = resId;
    }

    @DesignerProperty(editorType = "non_negative_integer", defaultValue = "3600000")
    @SimpleProperty(description = "An id is not posted twice within this time; 0 turns the check off.")
    public void DedupWindowMs(long ms) {
        dedupWindowMs = ms;
    }

    @DesignerProperty(defaultValue = "default")
    @SimpleProperty(description = "\"default\", empty for silent, a raw resource name or a URI.")
    public void NotificationSound(String sound) {
        // The value is stored for the next StartListener and also broadcast, so a running service
        // switches sound at once; BrileTiaTest checks this on the notification channel.
        notificationSound = sound;
        Intent intent = new Intent("com.briletia.UPDATE_SOUND");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notificationSound", sound);
        context.sendBroadcast(intent);
    }

    @SimpleEvent(description = "A new entry was posted as a notification.")
    public void PushReceived(String title, String message) {
        // EventDispatcher hands the event to the form's dispatchEvent, which is what the test
        // forms override to record it.
        EventDispatcher.dispatchEvent(this, "PushReceived", title, message);
    }

    @SimpleEvent(description = "A notification was tapped; clickTimestamp is when it was posted.")
    public void PushClicked(String title, String message, long clickTimestamp) {
        // BrileTiaTest shows clickTimestamp is the value stored under pending_click_ts when the
        // entry was posted.
        EventDispatcher.dispatchEvent(this, "PushClicked", title, message, clickTimestamp);
    }

    /** Records when the service posted its latest notification, which PushActionReceiver reads on a click. */
    public static void dispatchNotification(Context context, String title, String message) {
        // A single key is overwritten on every call, so a tap reports the time of the latest post,
        // not of the tapped one. apply() writes asynchronously.
        context.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE).edit()
                .putLong("pending_click_ts", System.currentTimeMillis()).apply();
    }
}
