/*
 * Checks a server for a newer build of the app, downloads the APK into the cache directory,
 * verifies it and opens it in the Android package installer. checkForUpdates starts a worker
 * thread that runs checkLatestVersion, which fetches a small manifest and posts the result to the
 * UI thread. An interactive result can show a dialog; confirming it leads, after an
 * install-permission check, to startDownload and downloadApk on a second thread. One checking flag
 * keeps a check and a download from overlapping, and background checks are throttled by a
 * randomized next-check time and an ETag kept in per-server preferences.
 */
package ru.galneren.egraf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;

/* package */ final class UpdateChecker {

    private final MainActivity activity;
    private final SharedPreferences prefs;
    /**
     * Shared by the version check and the download; it is set before a worker starts and cleared
     * only through runOnUiThread from that worker's finally block.
     */
    private boolean checking;

    UpdateChecker(MainActivity activity) {
        this.activity = activity;
        // The file name comes from the hash of baseUrl, so each server keeps its own ETag and
        // schedule.
        prefs = activity.getSharedPreferences("updates-"
                + Integer.toHexString(activity.baseUrl.hashCode()), Context.MODE_PRIVATE);
    }

    private HttpsURLConnection createConnection(String path, int readTimeoutMs) throws IOException {
        var url = new URL(activity.baseUrl + "/updates/" + path);
        var connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response fails the callers' status checks.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        // Identity encoding keeps the reported content length equal to the bytes read, which the
        // 2048-byte cap and the APK size comparison rely on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private void startDownload(EgrafManifest manifest) {
        if (checking) return;
        checking = true;
        showToast("Скачиваем обновление…");
        new Thread(() -> downloadApk(manifest), "egraf-download").start();
    }

    private void onVersionResult(EgrafManifest manifest, int currentCode, boolean interactive) {
        if (!activity.canShowDialog()) return;
        if (!manifest.isNewerThan(currentCode)) {
            if (interactive) showToast("Нет более новой версии");
            return;
        }
        if (interactive) showUpdateDialog(manifest);
        else showToast("Доступен Ежеграф " + manifest.version
                + ". Откройте проверку обновлений в профиле.");
    }

    private void showCheckError() {
        showToast("Не удалось проверить обновление. Повторите позже.");
    }

    private void resetChecking() {
        checking = false;
    }

    private void checkLatestVersion(boolean interactive) {
        try {
            var connection = createConnection("latest.txt", 8000);
            try {
                var savedEtag = prefs.getString("etag", "");
                // The stored ETag is sent only on background checks and only if it has the quoted
                // hex-dash-hex form; an interactive check always asks for the full body so the
                // user gets an answer.
                if (!interactive && savedEtag.matches("\"[0-9a-f]+-[0-9a-f]+\"")) {
                    connection.setRequestProperty("If-None-Match", savedEtag);
                }
                int responseCode = connection.getResponseCode();
                // A 304 on a background check ends quietly; the outer finally still clears
                // checking.
                if (responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED && !interactive) return;
                if (responseCode != HttpsURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > 2048L) {
                    throw new IOException();
                }
                var bytes = new ByteArrayOutputStream();
                try (var input = connection.getInputStream()) {
                    int value;
                    // The read comes before the size test, so a 2048-byte body ends with -1 and is
                    // accepted, while a 2049th byte leaves value set and is rejected below, even
                    // without a Content-Length header.
                    while ((value = input.read()) != -1 && bytes.size() < 2048) {
                        bytes.write(value);
                    }
                    if (value != -1) throw new IOException();
                }
                var manifest = new EgrafManifest(bytes.toByteArray());
                int currentCode = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                // The ETag is saved only after the manifest parsed, so a bad body is fetched again
                // next time.
                prefs.edit().putString("etag", connection.getHeaderField("ETag")).apply();
                activity.runOnUiThread(() -> onVersionResult(manifest, currentCode, interactive));
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Background failures show nothing.
            if (interactive) activity.runOnUiThread(this::showCheckError);
        } finally {
            // Runs for success, the early 304 return and every exception alike.
            activity.runOnUiThread(this::resetChecking);
        }
    }

    private void launchInstaller() {
        if (!activity.canShowDialog()) return;
        try {
            // The read-permission flag lets the installer open the APK through the UpdateProvider
            // content URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.contentUri,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException ex) {
            showToast("Не удалось открыть установщик Android.");
        }
    }

    private void showDownloadError() {
        showToast("Загрузка или проверка APK не удалась. Приложение сохранено.");
    }

    private void resetDownloading() {
        checking = false;
    }

    private void downloadApk(EgrafManifest manifest) {
        // The same file name is reused, so each download overwrites the last one.
        var candidate = new File(activity.getCacheDir(), "latest.apk");
        try {
            var connection = createConnection("android.apk", 20000);
            try {
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                        || connection.getContentLengthLong() != manifest.size) {
                    throw new IOException();
                }
                try (var input = connection.getInputStream();
                        var output = new FileOutputStream(candidate)) {
                    manifest.copyVerified(input, output);
                }
            } finally {
                connection.disconnect();
            }
            var packageManager = activity.getPackageManager();
            var current = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            var candidatePackage = packageManager.getPackageArchiveInfo(candidate.getPath(),
                    PackageManager.GET_SIGNATURES);
            // The archive must parse and match the installed package name, carry the manifest's
            // build and version name, be newer than the installed build, and have a signature
            // array equal to the installed app's, which must be non-empty.
            if (candidatePackage == null
                    || !current.packageName.equals(candidatePackage.packageName)
                    || !manifest.isNewerThan(current.versionCode)
                    || manifest.build != candidatePackage.versionCode
                    || !manifest.version.equals(candidatePackage.versionName)
                    || current.signatures == null
                    || current.signatures.length == 0
                    || !Arrays.equals(current.signatures, candidatePackage.signatures)) {
                throw new IOException();
            }
            activity.runOnUiThread(this::launchInstaller);
        } catch (Exception ex) {
            // Removes a partial or rejected APK so the installer is never offered it.
            candidate.delete();
            activity.runOnUiThread(this::showDownloadError);
        } finally {
            activity.runOnUiThread(this::resetDownloading);
        }
    }

    private void onInstallPermissionResult(EgrafManifest manifest,
            DialogInterface dialog, int which) {
        // The permission is checked when the button is pressed; without it no download starts and
        // the user has to run the check again after granting it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            showToast("Разрешите установку из Ежеграфа и снова проверьте обновления.");
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException ex) {
                showToast("Откройте разрешения установки в настройках Android.");
            }
        } else {
            startDownload(manifest);
        }
    }

    private void showToast(String text) {
        // Worker results can arrive after the activity is closing, so toasts are skipped then.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    private void showUpdateDialog(EgrafManifest manifest) {
        new AlertDialog.Builder(activity).setTitle("Ежеграф " + manifest.version)
                .setMessage("Сохраните изменения и завершите звонок. Скачать обновление ("
                        + (manifest.size + 1023) / 1024
                        + " КБ) и открыть установщик Android?")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (dialog, which) ->
                        onInstallPermissionResult(manifest, dialog, which))
                .show();
    }

    void checkForUpdates(boolean interactive) {
        long now = System.currentTimeMillis();
        long next = prefs.getLong("next", 0);
        // A background check is skipped only while next is in the future and at most 30 hours
        // away; for example next = now + 25 h skips, while next = now + 40 h runs, so an
        // out-of-range stored time cannot block checks.
        if (!interactive && next - now > 0 && next - now <= 30 * 3600_000L) return;
        if (checking) {
            if (interactive) showToast("Обновление уже проверяется");
            return;
        }
        checking = true;
        // The next check is set 24 to 30 hours ahead before this check runs, so a failed
        // background check also waits that long.
        prefs.edit().putLong("next", now + 24 * 3600_000L
                + ThreadLocalRandom.current().nextInt(6 * 3600_000)).apply();
        if (interactive) showToast("Проверяем версию Ежеграфа…");
        new Thread(() -> checkLatestVersion(interactive), "egraf-version").start();
    }
}
