/*
 * Connects the app's WebView to file pickers, runtime permissions and a message channel, allowing
 * each only on specific pages. setupMessageChannel hands the page one end of a port pair; a Base64
 * backup blob sent over it is checked and held in pendingData while a save picker runs under
 * request code 202. handleActivityResult writes the blob on a background thread and answers
 * "saved" or "cancel" over the port on the UI thread; request code 201 serves the page's own file
 * chooser. Page checks repeat at each step because the URL can change meanwhile.
 */
package ru.galneren.egraf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

final class BridgeChromeClient extends WebChromeClient {
    private final MainActivity activity;
    private final WebView webView;
    private WebMessagePort messagePort;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Non-null means a save is in progress; further messages are ignored until it clears.
     */
    private byte[] pendingData;
    private PermissionRequest pendingRequest;
    BridgeChromeClient(MainActivity activity, WebView webView) {
        this.activity = activity; this.webView = webView;
    }
    /**
     * Only three exact URLs count: the local device page and the server's backup and admin pages;
     * a query string or fragment makes the match fail.
     */
    private boolean isTrustedPage() {
        String url = webView.getUrl();
        return "https://device.egraf.invalid/".equals(url)
                || (activity.baseUrl + "/backup/").equals(url)
                || (activity.baseUrl + "/admin/").equals(url);
    }
    void setupMessageChannel() {
        if (!isTrustedPage() || messagePort != null) return;
        WebMessagePort[] ports = webView.createWebMessageChannel();
        messagePort = ports[0];
        messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // The limit 22,369,692 is the Base64 length of the largest allowed blob:
                // 16,777,268 bytes divided by 3, rounded up to 5,592,423, times 4.
                if (!isTrustedPage() || port != messagePort || pendingData != null
                        || message.getData() == null
                        || message.getData().length() > 22_369_692) return;
                try {
                    byte[] data = Base64.decode(message.getData(), Base64.NO_WRAP);
                    // The thrown exception reuses the catch path, which reports "cancel" to the
                    // page.
                    if (data.length < 52 || data.length > 16_777_268 || !"EGRAF02\n".equals(
                            new String(data, 0, 8, "US-ASCII"))) throw new IllegalArgumentException();
                    pendingData = data;
                    activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, "egraf-" + System.currentTimeMillis()
                                    + ".egraf"), 202);
                } catch (Exception ignored) {
                    pendingData = null; reportSaveStatus(false);
                }
            }
        });
        // The target origin is the device page's own address when that page is loaded, otherwise
        // the server base URL, so the port reaches only the page that passed the check.
        webView.postWebMessage(new WebMessage("egraf-files", new WebMessagePort[]{ports[1]}),
                Uri.parse("https://device.egraf.invalid/".equals(webView.getUrl())
                        ? "https://device.egraf.invalid/" : activity.baseUrl));
    }
    void resetState() {
        if (pendingRequest != null) { pendingRequest.deny(); pendingRequest = null; }
        if (messagePort != null) messagePort.close();
        messagePort = null;
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = null;
        // Zeroing the blob before dropping it clears the backup bytes from memory.
        if (pendingData != null) java.util.Arrays.fill(pendingData, (byte) 0);
        pendingData = null;
    }
    @Override public void onPermissionRequest(PermissionRequest request) {
        String permission = permissionFor(request);
        if (permission == null || pendingRequest != null) { request.deny(); return; }
        pendingRequest = request;
        // If the Android permission is already held the request is granted at once; otherwise the
        // system dialog is requested with code 52.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            grantPendingRequest(); else activity.requestPermissions(new String[]{permission}, 52);
    }
    void grantPendingRequest() {
        // Taking and clearing pendingRequest first answers each request once; both checks repeat
        // because the page may have changed while the dialog was shown.
        PermissionRequest request = pendingRequest; pendingRequest = null;
        if (request == null) return;
        String permission = permissionFor(request);
        if (permission == null || activity.checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) request.deny();
        else request.grant(new String[]{request.getResources()[0]});
    }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingRequest == request) pendingRequest = null;
    }
    // Camera only on the chat creation page, microphone only inside a single chat.
    private String permissionFor(PermissionRequest request) {
        String url = webView.getUrl();
        // Requests from origins other than the server, or for several resources at once, get no
        // permission.
        if (!activity.isServerUrl(request.getOrigin()) || request.getResources().length != 1)
            return null;
        String resource = request.getResources()[0];
        if ((activity.baseUrl + "/chat/add/").equals(url)
                && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
            return android.Manifest.permission.CAMERA;
        // Example: the base URL, "/chat/", a lowercase UUID, "/" and an optional "?page=3" passes;
        // "/chat/add/" or an uppercase id does not.
        if (url != null && url.startsWith(activity.baseUrl + "/chat/")
                && url.substring(activity.baseUrl.length()).matches(
                "/chat/[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}/([?]page=[0-9]+)?")
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
            return android.Manifest.permission.RECORD_AUDIO;
        return null;
    }
    @Override public void onReceivedTitle(WebView view, String title) {
        String url = view.getUrl();
        if (url != null && activity.isServerUrl(Uri.parse(url)))
            activity.setCallState(title);
    }
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
            FileChooserParams params) {
        if (!isTrustedPage() || fileCallback != null
                || params.getMode() != FileChooserParams.MODE_OPEN) return false;
        fileCallback = callback;
        try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 201);
        } catch (Exception ignored) { fileCallback = null; callback.onReceiveValue(null); }
        return true;
    }
    void handleActivityResult(int request, int result, Intent data) {
        // A picked URI counts only while the page is still trusted and it is a content document
        // URI; anything else is handled as a cancel.
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        boolean valid = isTrustedPage() && uri != null && "content".equals(uri.getScheme())
                && DocumentsContract.isDocumentUri(activity, uri);
        if (request == 201 && fileCallback != null) {
            fileCallback.onReceiveValue(valid ? new Uri[]{uri} : null); fileCallback = null;
        }
        if (request == 202 && pendingData != null) {
            byte[] blob = pendingData; pendingData = null;
            if (!valid) { java.util.Arrays.fill(blob, (byte) 0); reportSaveStatus(false); return; }
            WebMessagePort port = messagePort;
            new Thread(() -> {
                boolean saved = false;
                try {
                    // "wt" truncates an existing document so no old tail remains after a shorter
                    // blob; the buffer is zeroed whether or not the write succeeds.
                    try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException();
                        output.write(blob); output.flush();
                    }
                    saved = true;
                } catch (Exception ignored) {
                } finally { java.util.Arrays.fill(blob, (byte) 0); }
                boolean outcome = saved;
                activity.runOnUiThread(() -> notifySaveResult(port, outcome));
            }).start();
        }
    }
    private void notifySaveResult(WebMessagePort port, boolean saved) {
        // The result is posted only if the channel that started the save is still current; after a
        // reset or a new channel it is dropped.
        if (port == messagePort && messagePort != null) reportSaveStatus(saved);
    }
    private void reportSaveStatus(boolean saved) {
        if (messagePort != null && isTrustedPage())
            messagePort.postMessage(new WebMessage(saved ? "saved" : "cancel"));
        else if (!saved) Toast.makeText(activity, "Сохранение отменено", Toast.LENGTH_SHORT).show();
    }
}
