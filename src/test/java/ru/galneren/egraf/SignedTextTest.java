/*
 * Tests that ServerProfile and EgrafManifest reject text that is malformed or carries a signature
 * that fails verification. Format errors are expected as IOException, and well-formed text with a
 * failing signature as SignatureException.
 */
package ru.galneren.egraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Base64;

import org.junit.Test;

/** ServerProfile and EgrafManifest: no text signed with the maker's key is here, so refusals. */
public class SignedTextTest {
    /**
     * 384 bytes, base64-encoded, so the text is well formed up to the signature check.
     */
    private static final String SIGNATURE = Base64.getEncoder().encodeToString(new byte[384]);

    @Test public void serverProfileDefaultsAndRefusesBadText() throws Exception {
        // A missing profile falls back to the default server.
        assertEquals("https://server.example", ServerProfile.fromProfile(null).baseUrl);
        String body = "egraf.ru\n" + Base64.getEncoder().encodeToString(
                "Ежеграф".getBytes(StandardCharsets.UTF_8)) + "\n1767225600\n" + SIGNATURE + "\n";
        assertThrows(SignatureException.class, () -> ServerProfile.fromProfile("EGRAF-SERVER-1\n" + body));
        // An unknown header version, an extra trailing newline and a shortened number line each
        // fail as format errors, before any signature is checked.
        assertThrows(IOException.class, () -> ServerProfile.fromProfile("EGRAF-SERVER-2\n" + body));
        assertThrows(IOException.class, () -> ServerProfile.fromProfile("EGRAF-SERVER-1\n" + body + "\n"));
        assertThrows(IOException.class, () -> ServerProfile.fromProfile(
                "EGRAF-SERVER-1\n" + body.replace("1767225600", "17672256")));
    }

    @Test public void manifestRefusesWrongLinesHeaderOrSignature() {
        String body = "1.0.1\n2\n4\n" + "0".repeat(64) + "\n4\n" + "0".repeat(64) + "\n" + SIGNATURE + "\n";
        assertThrows(SignatureException.class, () -> manifest("EGRAF1\n" + body));
        assertThrows(IOException.class, () -> manifest("EGRAF2\n" + body));
        // Dropping "1.0.1\n" leaves one line too few.
        assertThrows(IOException.class, () -> manifest("EGRAF1\n" + body.substring(6)));
    }

    private static EgrafManifest manifest(String text) throws Exception {
        return new EgrafManifest(text.getBytes(StandardCharsets.US_ASCII));
    }
}
