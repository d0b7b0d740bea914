/*
 * Stand-in for the user's own server, which can't be had here: an HTTPS server on this machine's
 * port 443 with only what the app calls. /updates/latest.txt serves the manifest it is given with
 * an ETag from its content (304 when If-None-Match matches), /updates/android.apk the APK it is
 * given, and /pulse/ one JSON line for the latest event published, to a request with the
 * __Host-eg cookie only. stubs/hosts points server.example here and its certificate, made by the
 * build in target/stub.p12, is trusted by the test run alone.
 */
package ru.galneren.egraf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class UserServer implements AutoCloseable {
    /** Each request's path, followed by its If-None-Match value when one was sent. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] manifest, apk;
    private final String etag;
    private final SSLServerSocket socket;
    private volatile String event;
    private volatile boolean chat;

    public UserServer(byte[] manifest, byte[] apk) throws Exception {
        this.manifest = manifest; this.apk = apk;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifest);
        StringBuilder tag = new StringBuilder("\"" + Integer.toHexString(manifest.length) + "-");
        for (int index = 0; index < 8; index++) tag.append(String.format("%02x", digest[index]));
        etag = tag.append('"').toString();
        char[] password = "egraf-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(443, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "user-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The event that /pulse/ reports from now on. */
    public void publish(String event, boolean chat) {
        this.chat = chat; this.event = event;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (Exception ignored) {
            }
        }
    }

    private static String readLine(InputStream input) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int value; (value = input.read()) != '\n'; ) {
            if (value == -1) throw new java.io.EOFException();
            if (value != '\r') line.append((char) value);
        }
        return line.toString();
    }

    private void answer(InputStream input, OutputStream output) throws Exception {
        String path = readLine(input).split(" ")[1];
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(input)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String match = headers.get("if-none-match");
        requests.add(match == null ? path : path + " " + match);
        if (path.equals("/updates/latest.txt")) {
            if (etag.equals(match)) send(output, "304 Not Modified", "", null);
            else send(output, "200 OK", "ETag: " + etag + "\r\n", manifest);
        } else if (path.equals("/updates/android.apk")) {
            send(output, "200 OK", "", apk);
        } else if (path.equals("/pulse/")) {
            String cookie = headers.getOrDefault("cookie", "");
            if (!cookie.contains("__Host-eg=")) send(output, "401 Unauthorized", "", new byte[0]);
            else if (event == null) send(output, "404 Not Found", "", new byte[0]);
            else send(output, "200 OK", "", ("{\"event\": \"" + event + "\", \"chat\": " + chat
                    + "}\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(output, "404 Not Found", "", new byte[0]);
        }
    }

    private static void send(OutputStream output, String status, String headers, byte[] body)
            throws Exception {
        output.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n"
                + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        if (body != null) output.write(body);
        output.flush();
    }

    @Override public void close() throws Exception {
        socket.close();
    }
}
