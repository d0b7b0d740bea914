/*
 * The app's start. Reads the stored server profile, shows the server in a WebView joined to
 * BridgeChromeClient, hands that bridge its activity and permission results, schedules PulseJob and
 * runs the update checks: a background one at start and an interactive one from the menu. The
 * actions "chat" and "meetings" of PulseJob's notification open those server pages.
 */
package ru.galneren.egraf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    String baseUrl;
    /**
     * Host of that server; isServerUrl compares each link's host to it with exact string equality.
     */
    private String host;
    private WebView webView;
    private BridgeChromeClient chromeClient;
    private UpdateChecker updateChecker;
    /**
     * True only between onResume and onPause; canShowDialog reads it.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "serverProfile" entry passes null, which fromProfile turns into the default
        // server profile.
        SharedPreferences device = getSharedPreferences("device", MODE_PRIVATE);
        try {
            ServerProfile profile = ServerProfile.fromProfile(device.getString("serverProfile", null));
            baseUrl = profile.baseUrl;
            host = profile.host;
        } catch (Exception e) {
            finish();
            return;
        }
        // Written only after the profile has been accepted.
        device.edit().putString("mode", "server").apply();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        chromeClient = new BridgeChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Server pages stay in the WebView, since false lets it load them. Anything else
                // goes to another app, and true stops the WebView loading it. A link no app can
                // open is dropped.
                if (isServerUrl(request.getUrl())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each navigation starts by clearing the bridge's state, so nothing held for the
                // previous page carries over.
                chromeClient.resetState();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The bridge's message channel is built after every finished load; the tests take
                // the first created port right after a load.
                chromeClient.setupMessageChannel();
            }
        });
        setContentView(webView);
        String page = pageFor(getIntent());
        webView.loadUrl(page != null ? page : baseUrl + "/");
        // Job id 1 with a 15-minute period (900000 ms, the platform minimum). Scheduling again
        // with the same id on each start replaces the pending job rather than adding a second one.
        getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(1,
                new ComponentName(this, PulseJob.class)).setPeriodic(15 * 60_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        // Request code 53 has no handler, because onRequestPermissionsResult forwards only 52, the
        // bridge's code.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 53);
        updateChecker = new UpdateChecker(this);
        // Background check at start; the menu runs the interactive one.
        updateChecker.checkForUpdates(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String page = pageFor(intent);
        // Intents without one of the two actions leave the current page as it is.
        if (page != null) webView.loadUrl(page);
    }

    /**
     * Null for any other action, including an intent with no action. For example, "meetings" gives
     * baseUrl + "/meetings/".
     */
    private String pageFor(Intent intent) {
        String action = intent.getAction();
        return "chat".equals(action) || "meetings".equals(action)
                ? baseUrl + "/" + action + "/" : null;
    }

    boolean isServerUrl(Uri uri) {
        return "https".equals(uri.getScheme()) && host.equals(uri.getHost()) && uri.getPort() == -1;
    }

    /**
     * The bridge feeds it page titles (see MainActivityTest). A title starting with "Звонок" keeps
     * the screen on; any other title, or null, clears the flag.
     */
    void setCallState(String title) {
        if (title != null && title.startsWith("Звонок"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * True only while resumed and neither finishing nor destroyed.
     */
    boolean canShowDialog() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is already false during the pause.
        resumed = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sole menu item, added without an id; onOptionsItemSelected runs the interactive check
        // for any item.
        menu.add("Проверить обновления");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        updateChecker.checkForUpdates(true);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the bridge whatever its request code; in the tests its
        // pickers use 201 (file chooser) and 202 (backup save).
        chromeClient.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The permissions and results arrays are not read here; only code 52, the bridge's
        // request, is passed on.
        if (requestCode == 52) chromeClient.grantPendingRequest();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate ended early on a bad profile.
        if (chromeClient != null) chromeClient.resetState();
        super.onDestroy();
    }
}
