/*
 * Stand-in for the Android device that hosts the app: Robolectric starts MainActivity from the
 * real manifest against UserServer, runs the scheduled PulseJob with a session cookie and opens
 * the menu's update check, printing what the app loaded, notified and showed. Started by the
 * README's start command; it is not one of the tests.
 */
package ru.galneren.egraf;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class AppHost {
    private static final String MANIFEST = "EGRAF1\n1.0.1\n2\n4\n"
            + "9f64a747e1b97f131fabb6b447296c9b6f0201e79fb3c5356e6c77e89b6a806a\n4\n"
            + "9f64a747e1b97f131fabb6b447296c9b6f0201e79fb3c5356e6c77e89b6a806a\nAAAA\n";

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 200 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the update checker's workers and runs what they posted to the main thread. */
    static void joinUpdateWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("egraf-")) thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void start() throws Exception {
        try (UserServer server = new UserServer(MANIFEST.getBytes(StandardCharsets.US_ASCII),
                new byte[]{1, 2, 3, 4})) {
            server.publish("ab".repeat(32), true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("loaded: " + shadowOf(webViewOf(activity)).getLastLoadedUrl());
            joinUpdateWorkers();
            System.out.println("background update check asked: " + server.requests);

            CookieManager.getInstance().setCookie(activity.baseUrl, "__Host-eg=session");
            JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
            System.out.println("scheduled: " + scheduler.getAllPendingJobs().get(0)
                    .getService().getClassName());
            var controller = Robolectric.buildService(PulseJob.class).create();
            System.out.println("pulse job started: " + controller.get().onStartJob(null));
            waitFor(() -> shadowOf(controller.get()).getIsJobFinished());
            var notification = shadowOf(activity.getSystemService(NotificationManager.class))
                    .getNotification(10);
            System.out.println("notification: " + (notification == null ? "none"
                    : notification.extras.getString("android.text")));

            shadowOf(activity).clickMenuItem(0);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            shadowOf(activity).clickMenuItem(0);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            joinUpdateWorkers();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
