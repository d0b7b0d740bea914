/*
 * Drives the chrome client that MainActivity installs through page loads, fake permission requests
 * and picker results under Robolectric. Each test first loads a page with open, which also runs
 * queued main-thread work, then calls the client's callbacks directly and reads what the shadows
 * recorded: pickers started with their request codes, system permission requests, and messages
 * sent back over the page's message port. The backup tests push a base64 blob through the port and
 * expect either a save to the picked document or a cancel. The permission tests check which
 * origins, paths and resources get a grant or a deny.
 */
package ru.galneren.egraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BridgeChromeClientTest {
    /**
     * A chat page whose last segment has the form of a lower-case UUID; one test upper-cases that
     * segment to get a path that must be refused.
     */
    private static final String CHAT = "/chat/0123abcd-0123-4567-89ab-0123456789ab/";
    /**
     * The document every picker result returns; start registers its authority as a documents
     * provider.
     */
    private final Uri document = Uri.parse("content://test.documents/document/1");
    private MainActivity activity;
    private WebView webView;
    private WebChromeClient chrome;

    /**
     * Records the outcome instead of acting on it: granted stays null until grant is called, and
     * denied stays false until deny is called.
     */
    static final class Request extends PermissionRequest {
        final Uri origin; final String resource;
        String[] granted; boolean denied;
        Request(String origin, String resource) { this.origin = Uri.parse(origin); this.resource = resource; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Minimal chooser parameters: one file, no accepted types, no capture and no intent of its
     * own.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Before public void start() {
        // Granted up front so onCreate skips its own notification permission request, leaving the
        // camera test's last requested permission to the bridge.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = AppHost.webViewOf(activity);
        chrome = shadowOf(webView).getWebChromeClient();
        // Runs the page-start and page-finish callbacks, so the bridge's state is reset and its
        // message channel is set up before any test acts.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = document.getAuthority();
        // Makes an intent for a documents provider resolve to a provider with the test document's
        // authority.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    private void open(String url) {
        webView.loadUrl(url.startsWith("https://") ? url : activity.baseUrl + url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RoboWebMessagePort sendBlob(String header) {
        open("/backup/");
        // The first port of the first channel the WebView created is the one whose callback
        // receives page messages.
        RoboWebMessagePort port = shadowOf(webView).getCreatedPorts().get(0)[0];
        byte[] blob = new byte[60];
        // Only the first 8 bytes are copied, so header must be at least 8 ASCII bytes. The
        // remaining 52 of the 60 bytes stay zero.
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, blob, 0, 8);
        port.getWebMessageCallback().onMessage(port,
                new WebMessage(Base64.encodeToString(blob, Base64.NO_WRAP)));
        return port;
    }

    @Test public void backupIsSavedToThePickedDocument() throws Exception {
        RoboWebMessagePort port = sendBlob("EGRAF02\n");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 202 is the code of the backup save picker. The output stream is registered before the
        // result arrives, so the write has somewhere to go.
        assertEquals(202, picker.requestCode);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The reply arrives later, so this polls until the port has sent something.
        AppHost.waitFor(() -> !port.getOutgoingMessages().isEmpty());
        assertEquals(List.of("saved"), port.getOutgoingMessages());
        assertEquals(60, written.size());
        // All 60 bytes reach the document with the header unchanged.
        assertEquals("EGRAF02\n", written.toString("US-ASCII").substring(0, 8));
    }

    @Test public void blobWithWrongHeaderIsCancelled() {
        // A blob whose header differs from EGRAF02 starts no picker and gets only "cancel" back.
        RoboWebMessagePort port = sendBlob("EGRAF01\n");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("cancel"), port.getOutgoingMessages());
    }

    @Test public void fileChooserOnlyOnExactTrustedPages() {
        // Refused cases: the root page, a trusted path with a query or a fragment, and another
        // path on the device host. Only the device host's root, loaded next, may open a chooser.
        for (String untrusted : new String[]{"/", "/admin/?x=1", "/backup/#top",
                "https://device.egraf.invalid/x"}) {
            open(untrusted);
            assertFalse(untrusted, chrome.onShowFileChooser(webView, uris -> { }, new Params()));
        }
        open("https://device.egraf.invalid/");
        Uri[][] picked = new Uri[1][];
        assertTrue(chrome.onShowFileChooser(webView, uris -> picked[0] = uris, new Params()));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 201 is the file chooser's code. The picked URI reaches the page's callback as a
        // one-element array.
        assertEquals(201, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, picked[0]);
    }

    @Test public void cameraOnChatAddIsGrantedAfterTheSystemDialog() {
        open("/chat/add/");
        Request camera = new Request(activity.baseUrl, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // Without the camera permission the bridge asks the system with code 52 and holds the
        // page's request ungranted.
        assertEquals(52, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(camera.granted);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // Delivering code 52 through the activity is what makes the held request get granted,
        // following MainActivity's forwarding of that code.
        activity.onRequestPermissionsResult(52, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    }

    @Test public void microphoneOnlyInsideOneChatFromTheServer() {
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With both system permissions already held, audio is granted at once on a chat page, even
        // with a query string.
        open(CHAT + "?page=3");
        Request microphone = new Request(activity.baseUrl, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, microphone.granted);
        // Still on the chat page, three requests are denied: video instead of audio, the same host
        // on port 8443, and plain http.
        Request[] denied = {
                new Request(activity.baseUrl, PermissionRequest.RESOURCE_VIDEO_CAPTURE),
                new Request("https://server.example:8443", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                new Request("http://server.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)};
        for (Request request : denied) chrome.onPermissionRequest(request);
        // Upper-casing leaves /chat/ but turns the ID into capitals, and that page's audio request
        // is denied. So is audio on /chat/add/.
        open(CHAT.toUpperCase().replace("/CHAT/", "/chat/"));
        Request upper = new Request(activity.baseUrl, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(upper);
        open("/chat/add/");
        Request add = new Request(activity.baseUrl, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(add);
        for (Request request : new Request[]{denied[0], denied[1], denied[2], upper, add})
            assertTrue(request.denied && request.granted == null);
    }
}
