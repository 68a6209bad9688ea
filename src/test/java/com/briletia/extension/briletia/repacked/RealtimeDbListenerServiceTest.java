/*
 * Unit tests that call handleSsePayload directly on a service created without a start intent. They
 * check which entries of each payload shape become push broadcasts and notifications, which are
 * skipped, and that already-shown entries aren't repeated. One test fakes API 32 to check how the
 * update receivers are registered. Another serves a small PNG from a local HttpServer to test
 * image URLs given as title or message. JUnit makes a new instance for each test, so each test
 * gets its own service.
 */
package com.briletia.extension.briletia.repacked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RealtimeDbListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RealtimeDbListenerService service =
            Robolectric.buildService(RealtimeDbListenerService.class).create().get();

    /** Title and message of each ACTION_PUSH that the payload gives. */
    private List<String> pushes(String payload) {
        // Cleared first, so only the broadcasts from this payload are counted.
        shadowOf(app).clearBroadcastIntents();
        service.handleSsePayload(payload);
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every push broadcast must be limited to this app's package.
            assertEquals(app.getPackageName(), i.getPackage());
            out.add(i.getStringExtra("title") + "|" + i.getStringExtra("message"));
        }
        return out;
    }

    @Test
    public void payloadShapesGiveTitlesAndMessagesAndSkipNullLikeValues() {
        // Under a nested "notifications" object, each key is a title and its value a message. Null
        // and " null " values are skipped, and the sibling "title" isn't posted.
        assertEquals(Arrays.asList("Sale|Now"),
                pushes("{\"data\":{\"notifications\":{\"Sale\":\"Now\",\"Gone\":null,\"Blank\":\" null \"},\"title\":\"Sibling\"}}"));
        // tagTitle/tagValue win over title/message in c1. A one-pair object and a top-level string
        // pair become title and message. "NULL" and an empty object give nothing. A lone message
        // gets the title "RealtimeDB", and its nested empty object is ignored.
        assertEquals(Arrays.asList("T|V", "A|B", "Promo|Soon", "Alert|Door open", "RealtimeDB|Only message"),
                pushes("{\"data\":{\"c1\":{\"tagTitle\":\"T\",\"tagValue\":\"V\",\"title\":\"x\",\"message\":\"y\"},"
                        + "\"c2\":{\"title\":\"A\",\"message\":\"B\"},\"c3\":{\"Promo\":\"Soon\"},\"Alert\":\"Door open\","
                        + "\"c5\":\"NULL\",\"c6\":{},\"c7\":{\"message\":\"Only message\",\"x\":{}}}}"));
        assertEquals(Arrays.asList("Hi|There"), pushes("{\"data\":{\"title\":\"Hi\",\"message\":\"There\"}}"));
        // Plain string data gets the title "Notification".
        assertEquals(Arrays.asList("Notification|Hello"), pushes("{\"path\":\"/\",\"data\":\"Hello\"}"));
        assertEquals(Arrays.asList(), pushes("{\"path\":\"/\",\"data\":null}"));
        assertEquals(Arrays.asList(), pushes("{\"data\":\" Null \"}"));
        assertEquals(Arrays.asList(), pushes("{\"data\":{\"title\":\"null\",\"message\":\"\"}}"));
        // Null-like values, an empty message and text that isn't JSON give no broadcast and no
        // exception.
        assertEquals(Arrays.asList(), pushes("not json"));
        // Already shown: the same entries give nothing again.
        assertEquals(Arrays.asList(), pushes("{\"data\":{\"title\":\"Hi\",\"message\":\"There\"}}"));
        // Even with a changed title, c2 gives nothing, so the already-shown check goes by the
        // entry's key, not its text.
        assertEquals(Arrays.asList(), pushes("{\"data\":{\"c2\":{\"title\":\"Changed\",\"message\":\"B\"}}}"));
    }

    @Test
    public void belowApi33TheUpdateReceiversAskSendersForTheAppsPermission() {
        int sdk = Build.VERSION.SDK_INT;
        // Faking API 32 before create() makes the service take its older receiver registration.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            RealtimeDbListenerService older = Robolectric.buildService(RealtimeDbListenerService.class).create().get();
            int guarded = 0;
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.broadcastReceiver == older.authReceiver || w.broadcastReceiver == older.soundReceiver) {
                    // Each of the two update receivers must require a permission from
                    // broadcasters.
                    assertNotNull(w.broadcastPermission);
                    guarded++;
                }
            }
            assertEquals(2, guarded);
            // Android grants an app the signature permission that its manifest declares.
            shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
            app.sendBroadcast(new Intent("com.briletia.UPDATE_AUTH").setPackage(app.getPackageName()).putExtra("authToken", "renewed"));
            shadowOf(Looper.getMainLooper()).idle();
            // The broadcast arrives and changes the token, showing the app can still reach its own
            // guarded receiver.
            assertEquals("renewed", older.authToken);
        } finally {
            // Restored in finally so a failed assertion can't leak the fake SDK level into later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private Notification posted(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        throw new AssertionError(title + " not posted");
    }

    @Test
    public void anImageUrlAsTitleOrMessageIsShownAsAPictureOrFallsBackToText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG is enough for the image path.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/img.png");
            // Only /img.png exists; any other path is a 404, and -1 tells HttpServer to send no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
        try {
            // The notification is read right after the call, so handling the payload, image
            // download included, finishes within handleSsePayload.
            service.handleSsePayload("{\"data\":{\"title\":\"Pic\",\"message\":\"" + base + "img.png\"}}");
            Notification picture = posted("Pic");
            assertEquals("\ud83d\uddbc Tap to view image", picture.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));

            service.handleSsePayload("{\"data\":{\"title\":\"" + base + "img.png\",\"message\":\"Caption\"}}");
            // With an image URL as the title, the image becomes the large icon and the message is
            // shown as the title.
            assertNotNull(posted("Caption").getLargeIcon());

            service.handleSsePayload("{\"data\":{\"title\":\"Broken\",\"message\":\"" + base + "missing.png\"}}");
            Notification fallback = posted("Broken");
            assertEquals(Notification.BigTextStyle.class.getName(), fallback.extras.getString(Notification.EXTRA_TEMPLATE));
            // A failed download falls back to big-text style with no picture attached.
            assertFalse(fallback.extras.containsKey(Notification.EXTRA_PICTURE));
        } finally {
            images.stop(0);
        }
    }
}
