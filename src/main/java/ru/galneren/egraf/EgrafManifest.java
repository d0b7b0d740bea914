/*
 * Parses a signed update manifest and streams the update through a check of its exact length and
 * SHA-256 digest. The nine lines are a header, version, build number, a size and digest, a second
 * size and digest, a Base64 RSA signature over the first seven lines, and an empty tail. The
 * constructor verifies the signature before reading any field; copyVerified uses size and
 * sha256Hex, and isNewerThan compares the build.
 */
package ru.galneren.egraf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class EgrafManifest {
    final String version, sha256Hex;
    final int build, size;
    EgrafManifest(byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        if (data.length > 2048) throw new IOException();
        String[] lines = new String(data, StandardCharsets.US_ASCII).split("\n", -1);
        // The -1 split limit keeps the final empty string, so exactly eight newline-terminated
        // lines are accepted.
        if (lines.length != 9 || !"EGRAF1".equals(lines[0]) || !lines[8].isEmpty())
            throw new IOException();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2fLKEl8tuDjy+/JHuN+gt31cW0mVBbQ0C0WLXRY9FIfaPiXL6o4LcoLSfdYnTyOgo8Ypld/GsehQ+tYqjDSK9Nj8fOvgDVGSs2qInYTpQZ7OHzdhd3Vd6eQzdgSC28LGhY9pEikyMPcteBRNQ4ODzjCEzjwCTAv1rW6cDPCpM46wVowZOLiiMnCbM39VcE+8LjAspK1330tNp2avIen7HN5p217o1tUi5k4DrhClHoWFYNdkssR+pT0IPwbZJYfR4lc3hBoQw77S+dPcD7dNepoKxoPDVVd3vueEfzNhiakQqGUIhSSQX+8n/zXALipb3pzCY9ngCFwYhCku3KAC/yCUJew4pDexodTUf1iOvk3xMrK0nwppY68HTgnuKu4Y+RhiKgjJYu1+q4uCGa4Opr//Iie1mWw7eko8ZUfF/I7I+H+Ax0g4QdL+/2cz45Q07ABsrwSXiIYoR9XyInBvjJ8lw1xCqdaJY/BxGo67DXdxXJi9wG0lYMTMzMgFjxolAgMBAAE="))));
        // The signature covers the first seven lines, each with its newline.
        for (int line = 0; line < 7; line++)
            verifier.update((lines[line] + "\n").getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.getDecoder().decode(lines[7]))) throw new SignatureException();
        version = lines[1];
        if (!version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}")
                || !lines[2].matches("[1-9][0-9]{0,8}")) throw new IOException();
        build = Integer.parseInt(lines[2]);
        size = Integer.parseInt(lines[3]);
        sha256Hex = lines[4];
        // Lines 3/4 and 5/6 each hold a size followed by its SHA-256 hex digest.
        for (int field = 3; field <= 5; field += 2)
            if (!lines[field].matches("[1-9][0-9]{0,7}")
                    || Integer.parseInt(lines[field]) > 16_777_216
                    || !lines[field + 1].matches("[0-9a-f]{64}")) throw new IOException();
    }
    void copyVerified(InputStream input, OutputStream output)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384];
        // Reads exactly size bytes in chunks of at most 16,384; a size of 40,000 reads 16,384,
        // 16,384 and 7,232. A stream that ends early throws EOFException.
        for (int remaining = size; remaining > 0;) {
            int chunk = input.read(buffer, 0, Math.min(remaining, buffer.length));
            if (chunk <= 0) throw new EOFException();
            digest.update(buffer, 0, chunk); output.write(buffer, 0, chunk);
            remaining -= chunk;
        }
        // Bytes reach output before the digest is checked, so after any throw output holds an
        // unchecked copy.
        byte[] actual = digest.digest();
        // A stream longer than size is rejected too, so the input must match the declared length
        // exactly.
        if (input.read() != -1) throw new IOException();
        // Each digest byte is compared with its two hex characters; for a digest starting "0a",
        // the pair parses to 10 and must equal actual[0] & 255.
        for (int index = 0; index < actual.length; index++)
            if ((actual[index] & 255) != Integer.parseInt(
                    sha256Hex.substring(index * 2, index * 2 + 2), 16)) throw new IOException();
    }
    /**
     * Strictly greater, so an equal build is not treated as newer.
     */
    boolean isNewerThan(int installedBuild) { return build > installedBuild; }
}
