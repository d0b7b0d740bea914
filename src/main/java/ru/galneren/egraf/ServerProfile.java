/*
 * Parses and verifies a signed server profile naming the host the app talks to, or falls back to a
 * built-in default when none is stored. The text has six newline-separated lines: a header, the
 * host, the Base64 display name, a ten-digit timestamp, a 512-character Base64 RSA signature over
 * the first four lines, and an empty tail left by the final newline. Host, name and timestamp are
 * checked against their rules only after the signature holds.
 */
package ru.galneren.egraf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class ServerProfile {
    final String host;
    final String name;
    final long issuedAt;
    final String baseUrl;
    ServerProfile() {
        host = "server.example"; baseUrl = "https://" + host; name = "Ежеграф"; issuedAt = 0;
    }
    ServerProfile(byte[] data, long now) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        if (data.length > 1536) throw new IOException();
        // The -1 limit keeps trailing empty strings, so the text must end in exactly one newline
        // to yield the empty sixth line.
        String[] lines = new String(data, StandardCharsets.US_ASCII).split("\n", -1);
        if (lines.length != 6 || !lines[0].equals("EGRAF-SERVER-1") || !lines[5].isEmpty()
                || !lines[3].matches("[0-9]{10}") || !lines[4].matches("[A-Za-z0-9+/]{512}"))
            throw new IOException();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2fLKEl8tuDjy+/JHuN+gt31cW0mVBbQ0C0WLXRY9FIfaPiXL6o4LcoLSfdYnTyOgo8Ypld/GsehQ+tYqjDSK9Nj8fOvgDVGSs2qInYTpQZ7OHzdhd3Vd6eQzdgSC28LGhY9pEikyMPcteBRNQ4ODzjCEzjwCTAv1rW6cDPCpM46wVowZOLiiMnCbM39VcE+8LjAspK1330tNp2avIen7HN5p217o1tUi5k4DrhClHoWFYNdkssR+pT0IPwbZJYfR4lc3hBoQw77S+dPcD7dNepoKxoPDVVd3vueEfzNhiakQqGUIhSSQX+8n/zXALipb3pzCY9ngCFwYhCku3KAC/yCUJew4pDexodTUf1iOvk3xMrK0nwppY68HTgnuKu4Y+RhiKgjJYu1+q4uCGa4Opr//Iie1mWw7eko8ZUfF/I7I+H+Ax0g4QdL+/2cz45Q07ABsrwSXiIYoR9XyInBvjJ8lw1xCqdaJY/BxGo67DXdxXJi9wG0lYMTMzMgFjxolAgMBAAE="))));
        // The signature covers the first four lines, each with its newline.
        for (int line = 0; line < 4; line++)
            verifier.update((lines[line] + "\n").getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getDecoder().decode(lines[4]))) throw new SignatureException();
        host = lines[1];
        name = new String(Base64.getDecoder().decode(lines[2]), StandardCharsets.UTF_8);
        issuedAt = Long.parseLong(lines[3]);
        // The host must be at most 253 characters of lowercase dotted labels up to 63 characters
        // each, end in a letters-only label and avoid reserved suffixes such as .invalid; the name
        // is 1 to 48 Cyrillic or Latin letters, digits and " ._-", starting with a letter or
        // digit, with no trailing space.
        if (host.length() > 253 || !host.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")
                || host.matches(".*\\.(invalid|localhost|test|local|example|onion)")
                || !name.matches("[А-Яа-яЁёA-Za-z0-9][А-Яа-яЁёA-Za-z0-9 ._-]{0,47}")
                || !name.equals(name.trim()) || now > 0 && (issuedAt > now + 300
                || now - issuedAt > 2_592_000)) throw new IOException();
        baseUrl = "https://" + host;
    }
    static ServerProfile fromProfile(String profile) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // Passing 0 as now skips the timestamp window of 300 ahead and 2,592,000 behind, so stored
        // profiles are not rejected for age.
        return profile == null ? new ServerProfile()
                : new ServerProfile(profile.getBytes(StandardCharsets.US_ASCII), 0);
    }
}
