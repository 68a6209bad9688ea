/*
 * Integration tests for the component against a RealtimeDbServer on a free local port that accepts
 * one token. Each test configures BrileTia, calls StartListener, then has startRequestedService
 * build the service from the recorded intent, as Android would. It writes entries with put and
 * uses waitFor to pump the main looper until a notification or event shows up. Every started
 * service is kept in services so tearDown can destroy it. A test that destroys one itself removes
 * it from the list first, so it isn't destroyed twice.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.briletia.extension.briletia.repacked.PermissionRequestActivity;
import com.briletia.extension.briletia.repacked.RealtimeDbListenerService;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rtdb.RealtimeDbServer;

@RunWith(RobolectricTestRunner.class)
public class BrileTiaTest {

    /** The screen: records each event that the extension dispatches to it. */
    public static class RecordingForm extends Form {
        /**
         * Events are kept as "name [args]" strings so assertions can compare plain text.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            events.add(eventName + " " + java.util.Arrays.asList(args));
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ServiceController<RealtimeDbListenerService>> services = new ArrayList<>();
    private RealtimeDbServer server;
    private RecordingForm form;
    private BrileTia brileTia;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which url() reads back.
        server = new RealtimeDbServer(0, "secret");
        form = Robolectric.buildActivity(RecordingForm.class).setup().get();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        brileTia = new BrileTia(form);
    }

    @After
    public void tearDown() {
        // Only services still in the list are destroyed here; tests remove any they destroy
        // themselves.
        for (ServiceController<RealtimeDbListenerService> service : services) service.destroy();
        server.stop();
    }

    private String url() {
        // The trailing slash is needed because RealtimeDbStreamTask appends the path directly.
        return "http://127.0.0.1:" + server.port() + "/";
    }

    private void put(String path, String json) throws Exception {
        // Writes authenticate the same way the listener does, with the token in the query.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path + ".json?auth=secret").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Checking the status here makes a failed write fail at once instead of showing up later
        // as a waitFor timeout.
        assertEquals(200, c.getResponseCode());
    }

    /** Does Android's part for the start that BrileTia asked for. */
    private RealtimeDbListenerService startRequestedService() {
        // getNextStartedService consumes the recorded intent, so each StartListener pairs with
        // exactly one call here.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<RealtimeDbListenerService> controller =
                Robolectric.buildService(RealtimeDbListenerService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    private boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Broadcasts from the service threads are only delivered when the main looper is
            // idled, so every check idles it first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Checks run about every 50 ms; a 10000 ms wait allows roughly 200 of them.
            Thread.sleep(50);
        }
        return false;
    }

    private List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The ongoing foreground notification is left out, so only entry notifications are
            // counted.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                out.add(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return out;
    }

    @Test
    public void startListenerPostsEntriesOfEveryPathAndFiresPushReceived() throws Exception {
        brileTia.ForegroundTitle("Orders");
        // Two comma-separated paths give two stream tasks, and the test expects entries from both.
        brileTia.StartListener(url(), "secret", "alerts,news");
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(RealtimeDbListenerService.class.getName(), intent.getComponent().getClassName());
        assertEquals("secret", intent.getStringExtra("authToken"));
        // No property was set, so the intent carries the 300000 ms default.
        assertEquals(300000L, intent.getLongExtra("pollingIntervalMs", 0));
        RealtimeDbListenerService service = startRequestedService();
        assertEquals("Orders", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        put("alerts/a1", "{\"title\":\"Sale\",\"message\":\"Now\"}");
        assertTrue(waitFor(() -> form.events.contains("PushReceived [Sale, Now]"), 10000));
        assertTrue(posted().contains("Sale | Now"));
        put("news/n1", "{\"title\":\"Paper\",\"message\":\"Out\"}");
        assertTrue(waitFor(() -> posted().contains("Paper | Out"), 10000));
    }

    @Test
    public void pollingPostsAnEntryWrittenBetweenWindowsAfterTheNextWindow() throws Exception {
        // Window 400 ms, interval 3000 ms: connect at 0, window ends near 0.4 s, next window runs
        // near 3.4–3.8 s. The write at 1.5 s falls between them.
        brileTia.PollingMode(true);
        brileTia.PollingConnectWindowMs(400);
        brileTia.PollingIntervalMs(3000);
        brileTia.StartListener(url(), "secret", "alerts");
        startRequestedService();
        Thread.sleep(1500);
        put("alerts/a1", "{\"title\":\"Late\",\"message\":\"Entry\"}");
        // Checking until about 2.3 s finds nothing posted, so polling really waits for the next
        // window.
        assertFalse(waitFor(() -> !posted().isEmpty(), 800));
        // The next window's first put carries the current data, a1 included, and that is when it
        // gets posted.
        assertTrue(waitFor(() -> posted().contains("Late | Entry"), 8000));
    }

    @Test
    public void anEntryShownOnceIsNotShownAgainByANewService() throws Exception {
        // Written before listening, so it arrives in the first connection's initial put.
        put("alerts/a1", "{\"title\":\"Sale\",\"message\":\"Now\"}");
        brileTia.StartListener(url(), "secret", "alerts");
        startRequestedService();
        SharedPreferences prefs = app.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
        // Waiting for shown_notifications ensures the shown record is saved before the service is
        // destroyed.
        assertTrue(waitFor(() -> posted().contains("Sale | Now") && prefs.contains("shown_notifications"), 10000));
        services.remove(0).destroy();
        // With the old service gone and the screen cleared, only a new post can appear.
        nm.cancelAll();

        brileTia.StartListener(url(), "secret", "alerts");
        startRequestedService();
        put("alerts/a2", "{\"title\":\"Other\",\"message\":\"Entry\"}");
        // The new service's initial put holds both a1 and a2, but only a2 should be posted.
        assertTrue(waitFor(() -> posted().contains("Other | Entry"), 10000));
        // Exactly one confirms that a1, shown by the first service, was not posted again.
        assertEquals(1, posted().size());
    }

    @Test
    public void clickingANotificationFiresPushClickedWithItsTime() throws Exception {
        brileTia.StartListener(url(), "secret", "alerts");
        startRequestedService();
        put("alerts/a1", "{\"title\":\"Sale\",\"message\":\"Now\"}");
        SharedPreferences prefs = app.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);
        // A nonzero pending_click_ts shows the post time was recorded.
        assertTrue(waitFor(() -> !posted().isEmpty() && prefs.getLong("pending_click_ts", 0) > 0, 10000));
        long recorded = prefs.getLong("pending_click_ts", 0);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentIntent == null) continue;
            // The tap intent is limited to this app's package.
            assertEquals(app.getPackageName(), shadowOf(n.contentIntent).getSavedIntent().getPackage());
            n.contentIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // PushClicked must carry the same timestamp that was recorded at posting.
        assertTrue(form.events.contains("PushClicked [Sale, Now, " + recorded + "]"));
    }

    @Test
    public void updateAuthTokenIsUsedFromTheNextConnection() throws Exception {
        put("alerts/a1", "{\"title\":\"Sale\",\"message\":\"Now\"}");
        // With a wrong token, the first connections are turned away and nothing is posted during
        // the wait below.
        brileTia.StartListener(url(), "wrong", "alerts");
        startRequestedService();
        assertFalse(waitFor(() -> !posted().isEmpty(), 1500));
        // Once the new token is read at the next reconnect, the initial put delivers a1.
        brileTia.UpdateAuthToken("secret");
        assertTrue(waitFor(() -> posted().contains("Sale | Now"), 10000));
    }

    private android.net.Uri soundOfPosted(String entry) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // From API 26 a notification's sound comes from its channel, so the channel is what
            // gets inspected.
            if (entry.equals(n.extras.getString(Notification.EXTRA_TITLE))) return nm.getNotificationChannel(n.getChannelId()).getSound();
        }
        throw new AssertionError(entry + " not posted");
    }

    @Test
    public void notificationSoundChangesTheChannelOfARunningService() throws Exception {
        brileTia.StartListener(url(), "secret", "alerts");
        startRequestedService();
        // An empty value means silent. Idling delivers the broadcast to the running service before
        // the next write.
        brileTia.NotificationSound("");
        shadowOf(Looper.getMainLooper()).idle();
        put("alerts/a1", "{\"title\":\"Silent\",\"message\":\"Entry\"}");
        assertTrue(waitFor(() -> posted().contains("Silent | Entry"), 10000));
        assertNull(soundOfPosted("Silent"));
        brileTia.NotificationSound("default");
        shadowOf(Looper.getMainLooper()).idle();
        put("alerts/a2", "{\"title\":\"Loud\",\"message\":\"Entry\"}");
        assertTrue(waitFor(() -> posted().contains("Loud | Entry"), 10000));
        // "default" maps to the system's default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, soundOfPosted("Loud"));
    }

    @Test
    public void restartWithoutIntentListensWithTheSavedConfigurationOrStops() throws Exception {
        ServiceController<RealtimeDbListenerService> unconfigured = Robolectric.buildService(RealtimeDbListenerService.class).create();
        // With no intent and nothing saved, the service returns 2 (START_NOT_STICKY) and stops
        // itself. This has to run before any StartListener saves a configuration.
        assertEquals(2, unconfigured.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(unconfigured.get()).isStoppedBySelf());
        unconfigured.destroy();

        brileTia.StartListener(url(), "secret", "alerts");
        // This first configured start saves the configuration that the restart below reuses.
        services.add(Robolectric.buildService(RealtimeDbListenerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
        services.remove(0).destroy();
        ServiceController<RealtimeDbListenerService> restarted = Robolectric.buildService(RealtimeDbListenerService.class).create();
        services.add(restarted);
        // A null-intent restart, as Android does for a sticky service, returns 1 (START_STICKY)
        // and listens with the saved settings.
        assertEquals(1, restarted.get().onStartCommand(null, 0, 1));
        put("alerts/a1", "{\"title\":\"Sale\",\"message\":\"Now\"}");
        assertTrue(waitFor(() -> posted().contains("Sale | Now"), 10000));
    }

    @Test
    public void stopListenerEndsTheServiceAndItsOngoingNotification() throws Exception {
        brileTia.StartListener(url(), "secret", "alerts");
        RealtimeDbListenerService service = startRequestedService();
        // 1401 is the id of the ongoing foreground notification.
        assertTrue(shadowOf(nm).getNotification(1401) != null);
        brileTia.StopListener();
        assertEquals(RealtimeDbListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric records stopService but doesn't destroy the service, so the test destroys it
        // here.
        services.remove(0).destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(1401));
        // A false listening flag is what makes every RealtimeDbStreamTask loop exit.
        assertFalse(service.listening);
    }

    private PermissionRequestActivity requestPermission() {
        // With the permission denied, StartListener takes its permission-request branch.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        brileTia.StartListener(url(), "secret", "alerts");
        assertNull(shadowOf(app).getNextStartedService());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, request).create().get();
        // When created, the activity asks the system for the permission, which shows up as a
        // REQUEST_PERMISSIONS activity start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        return activity;
    }

    @Test
    public void withoutPermissionAGrantRelaunchesTheAppAndADenialDoesNot() throws Exception {
        // The host app's screen is its launcher.
        ComponentName screen = new ComponentName(app, RecordingForm.class);
        // A launcher filter gives the relaunch after a grant an activity to start.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, launcher);
        PermissionRequestActivity denied = requestPermission();
        // The same request code is reused for the granted case, since both activities are built
        // the same way.
        int code = shadowOf(denied).getLastRequestedPermission().requestCode;
        denied.onRequestPermissionsResult(code, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling for a second lets any delayed restart work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A denial neither relaunches the app nor ends the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        PermissionRequestActivity granted = requestPermission();
        granted.onRequestPermissionsResult(code, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(RecordingForm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A grant starts the launcher screen and kills the process, so the app starts afresh and
        // StartListener can run again.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
