/*
 * Drives the extension by hand against a real or local database. It builds the screen activity and
 * grants the notification permission, then calls StartListener. Because Robolectric only records
 * service starts, it builds RealtimeDbListenerService itself from the recorded intent. For the
 * given number of seconds it pumps the main looper, printing each entry notification once. It then
 * taps the last one so that PushClicked is printed too.
 */
package com.briletia.extension.briletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.briletia.extension.briletia.repacked.RealtimeDbListenerService;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the hosts' part (App Inventor's screen, Android's start of the service) and runs BrileTia on
 * -DdbUrl, -DauthToken, -DlistenPaths, -DpollingMode and -Dseconds. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class BrileTiaExample {

    /** The screen: prints each event that the extension hands to it. */
    public static class PrintingForm extends Form {
        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            // Every PushReceived and PushClicked event ends up here through EventDispatcher.
            System.out.println("event " + eventName + " " + Arrays.asList(args));
            return true;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Form screen = Robolectric.buildActivity(PrintingForm.class).setup().get();
        // Without the grant, StartListener would open PermissionRequestActivity and no service
        // intent would be recorded.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");

        BrileTia brileTia = new BrileTia(screen);
        // Boolean.parseBoolean treats anything but "true" (any case) as false.
        brileTia.PollingMode(Boolean.parseBoolean(System.getProperty("pollingMode", "false")));
        brileTia.StartListener(System.getProperty("dbUrl", "http://127.0.0.1:8089/"),
                System.getProperty("authToken", ""), System.getProperty("listenPaths", "/"));
        // getNextStartedService returns the intent StartListener sent. startCommand(0, 1) then
        // delivers it as a first start.
        ServiceController<RealtimeDbListenerService> service = Robolectric.buildService(
                RealtimeDbListenerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // The property is in seconds: the default "30" gives a 30000 ms run.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "30"));
        while (System.currentTimeMillis() < end) {
            // Idling the main looper delivers the broadcasts the service threads send, which turn
            // into printed events.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // The ongoing foreground notification is skipped, so only entry notifications are
                // printed.
                if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0 && !shown.contains(n)) {
                    shown.add(n);
                    System.out.println("notification " + n.extras.getString(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(100);
        }

        if (!shown.isEmpty()) {
            // Sending the content intent acts as a tap; idling then delivers the resulting
            // broadcast as PushClicked.
            shown.get(shown.size() - 1).contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        brileTia.StopListener();
        service.destroy();
    }
}
