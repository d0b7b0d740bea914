/*
 * Polls the server's pulse endpoint from a scheduled job and posts one notification when a new
 * event id arrives. onStartJob ends the job at once unless the device is in server mode, the
 * stored profile parses and a session cookie exists. Otherwise it hands the request to a
 * background thread and returns true so the job stays open. The worker field ties that thread to
 * the job: onStopJob clears it, and the thread checks it before notifying and before calling
 * jobFinished, so a stopped run stays silent.
 */
package ru.galneren.egraf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PulseJob extends JobService {
    /**
     * Thread of the current run; volatile because onStopJob writes it from the main thread while
     * the worker reads it.
     */
    private volatile Thread worker;
    @Override
    public boolean onStartJob(JobParameters parameters) {
        SharedPreferences device = getSharedPreferences("device", MODE_PRIVATE);
        if (!"server".equals(device.getString("mode", ""))) return false;
        final String baseUrl;
        try {
            baseUrl = ServerProfile.fromProfile(device.getString("serverProfile", null)).baseUrl;
        } catch (Exception e) {
            return false;
        }
        final String cookie = CookieManager.getInstance().getCookie(baseUrl + "/pulse/");
        // Without the session cookie the request could not be authenticated, so the job ends at
        // once; returning false tells the scheduler no work is pending.
        if (cookie == null || !cookie.contains("__Host-eg=")) return false;
        worker = new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(baseUrl + "/pulse/").openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                // Redirects are not followed, so any 3xx answer fails the HTTP_OK check and ends
                // the run quietly.
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Cookie", cookie);
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
                String eventId;
                boolean chat;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"))) {
                    JSONObject response = new JSONObject(reader.readLine());
                    eventId = response.getString("event"); chat = response.optBoolean("chat", false);
                }
                SharedPreferences seen = getSharedPreferences("alerts", MODE_PRIVATE);
                // Skip events already shown, stale workers and sessions whose cookie has changed.
                if (!eventId.matches("[0-9a-f]{64}") || eventId.equals(seen.getString("seen", ""))
                        || Thread.currentThread() != worker || !cookie.equals(
                        CookieManager.getInstance().getCookie(baseUrl + "/pulse/"))) return;
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel("events",
                        "Встречи и чаты", NotificationManager.IMPORTANCE_DEFAULT));
                // The seen id is stored only after a notification is posted, so with notifications
                // disabled the same event is offered again on the next run.
                if (manager.areNotificationsEnabled()) {
                    PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this,
                            MainActivity.class).setAction(chat ? "chat" : "meetings"),
                            PendingIntent.FLAG_IMMUTABLE);
                    // The fixed id 10 makes each new event replace the previous notification;
                    // secret visibility keeps it off the lock screen.
                    manager.notify(10, new Notification.Builder(this, "events")
                            .setSmallIcon(R.drawable.pulse).setContentTitle("Ежеграф")
                            .setContentText(chat ? "Есть обновления в чатах" : "Есть изменения во встречах")
                            .setVisibility(Notification.VISIBILITY_SECRET).setAutoCancel(true)
                            .setContentIntent(intent).build());
                    seen.edit().putString("seen", eventId).apply();
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                if (Thread.currentThread() == worker) jobFinished(parameters, false);
            }
        });
        worker.start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        // Clearing worker before interrupting makes the running thread fail its identity checks,
        // so it neither notifies nor calls jobFinished; returning false asks for no reschedule.
        Thread active = worker; worker = null;
        if (active != null) active.interrupt();
        return false;
    }
}
