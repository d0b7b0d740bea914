package ru.galneren.egraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galneren.egraf.AppHost.webViewOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startLoadsTheServerAndSchedulesPulse() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No stored profile gives the default base URL, and onCreate loads its root.
        assertEquals("https://server.example/", shadowOf(webViewOf(activity)).getLastLoadedUrl());
        JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(PulseJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals("server", activity.getSharedPreferences("device", 0).getString("mode", ""));
    }

    @Test public void notificationActionsOpenTheirPages() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent("chat")).setup();
        WebView webView = webViewOf(controller.get());
        assertEquals("https://server.example/chat/", shadowOf(webView).getLastLoadedUrl());
        // A later intent with "meetings" reloads the same WebView; a page is only loaded when the
        // action maps to one.
        controller.newIntent(new Intent("meetings"));
        assertEquals("https://server.example/meetings/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void callTitleKeepsTheScreenOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // A title starting with "Звонок" sets the keep-screen-on flag, and any other title clears
        // it again.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Звонок: Анна");
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Чаты");
        assertNotEquals(flag, activity.getWindow().getAttributes().flags & flag);
    }
}
