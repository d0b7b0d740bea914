/*
 * Runs PulseJob and UpdateChecker against a UserServer that is started fresh before each test and
 * closed after it. The server records each request's path, plus its If-None-Match value, in
 * server.requests, which the assertions compare. The pulse test publishes one event and runs the
 * job three times: first without the session cookie, then twice with it. The update tests wait for
 * the checker's worker threads before reading toasts, stored preferences and the requests made.
 */
package ru.galneren.egraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The pulse and update jobs against the user's server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A 64-character hex event ID.
     */
    private final String event = "0f".repeat(32);
    private UserServer server;

    @Before public void startServer() throws Exception {
        // The manifest the server hands out. The interactive test expects it to be refused after
        // being fetched.
        server = new UserServer("EGRAF1\n1.0.1\n2\n4\n0\n4\n0\nAAAA\n"
                .getBytes(StandardCharsets.US_ASCII), new byte[4]);
    }

    @After public void stopServer() throws Exception {
        server.close();
    }

    private boolean runPulse() throws Exception {
        ServiceController<PulseJob> job = Robolectric.buildService(PulseJob.class).create();
        // A null JobParameters is passed. Only when the job reports background work does this wait
        // until it has finished.
        boolean started = job.get().onStartJob(null);
        if (started) AppHost.waitFor(() -> shadowOf(job.get()).getIsJobFinished());
        return started;
    }

    @Test public void pulseNotifiesEachNewEventOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.publish(event, false);
        // With no session cookie the job does not start.
        assertFalse(runPulse());
        CookieManager.getInstance().setCookie(activity.baseUrl, "__Host-eg=session");
        assertTrue(runPulse());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(10);
        assertEquals("events", notification.getChannelId());
        assertEquals("Есть изменения во встречах", notification.extras.getString(Notification.EXTRA_TEXT));
        // The event was published with chat false, so the notification's tap opens the meetings
        // page.
        assertEquals("meetings", shadowOf(notification.contentIntent).getSavedIntent().getAction());
        manager.cancelAll();
        assertTrue(runPulse());
        // The same event again gives no new notification after the earlier one was cleared: each
        // event is notified once.
        assertNull(shadowOf(manager).getNotification(10));
    }

    @Test public void interactiveCheckRefusesTheUnsignedManifest() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the start-up background check first, so the menu click is not refused as
        // already running.
        AppHost.joinUpdateWorkers();
        shadowOf(activity).clickMenuItem(0);
        assertEquals("Проверяем версию Ежеграфа…", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(0);
        assertEquals("Обновление уже проверяется", ShadowToast.getTextOfLatestToast());
        AppHost.joinUpdateWorkers();
        assertEquals("Не удалось проверить обновление. Повторите позже.",
                ShadowToast.getTextOfLatestToast());
        // Two fetches, one from the background check and one from the first click; the second
        // click made no request.
        assertEquals(List.of("/updates/latest.txt", "/updates/latest.txt"), server.requests);
    }

    @Test public void backgroundCheckKeepsItsWindowAndSendsOnlyAWellFormedEtag() throws Exception {
        // Preferences are named by "updates-" plus the hex hash code of the base URL, so each
        // server keeps its own ETag and timing.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("updates-"
                + Integer.toHexString("https://server.example".hashCode()), 0);
        prefs.edit().putString("etag", "\"4-0a1b\"").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.joinUpdateWorkers();
        long wait = prefs.getLong("next", 0) - System.currentTimeMillis();
        // After the start-up check, the next check is due between 23 and 30 hours later.
        assertTrue(wait > 23 * 3600_000L && wait <= 30 * 3600_000L);
        // Runs inside that window, so it makes no request.
        new UpdateChecker(activity).checkForUpdates(false);
        AppHost.joinUpdateWorkers();
        // A weak ETag and a next time 40 hours away, beyond the 30-hour maximum: the test expects
        // a fetch without If-None-Match.
        prefs.edit().putString("etag", "W/\"4-0a1b\"")
                .putLong("next", System.currentTimeMillis() + 40 * 3600_000L).commit();
        new UpdateChecker(activity).checkForUpdates(false);
        AppHost.joinUpdateWorkers();
        assertEquals(List.of("/updates/latest.txt \"4-0a1b\"", "/updates/latest.txt"), server.requests);
    }
}
