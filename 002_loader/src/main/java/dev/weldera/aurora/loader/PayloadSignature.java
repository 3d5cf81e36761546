package dev.weldera.aurora.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Ed25519 signature checks for the payload jar, against the public key below. */
final class PayloadSignature {
    private PayloadSignature() {}

    // Ed25519 public key, base64 X.509 SubjectPublicKeyInfo.
    private static final String PUBLIC_KEY =
            "MCowBQYDK2VwAyEA0wG6QUmy3+uBU3PdOo0woCtJSw9K4/KjJZPXABm3rrY=";

    /// The signature file beside the payload jar.
    static Path sigFor(Path jar) {
        // For "payload.jar" this gives "payload.jar.sig" in the same directory.
        return jar.resolveSibling(jar.getFileName() + ".sig");
    }

    /// Verify a cached payload against the sig beside it. False if there is no sig.
    static boolean verify(Path jar) {
        Path sig = sigFor(jar);
        try {
            // A missing sig short-circuits to false without reading. Read errors on the sig are
            // logged here and also give false.
            return Files.isRegularFile(sig) && verify(jar, Files.readString(sig));
        } catch (Exception e) {
            Log.error("Could not read the signature beside " + jar.getFileName(), e);
            return false;
        }
    }

    /// Verify the jar beside sigFor(jar) throwing instead of logging when it's unreadable.
    static boolean verifyReadable(Path jar) throws IOException {
        Path sig = sigFor(jar);
        // Unlike verify(Path), a failure reading the sig or the jar reaches the caller as an
        // IOException rather than a logged false.
        return Files.isRegularFile(sig) && check(jar, Files.readString(sig));
    }

    static boolean verify(Path jar, String sig) {
        try {
            return check(jar, sig);
        } catch (IOException e) {
            Log.error("Could not check the signature on " + jar.getFileName(), e);
            return false;
        }
    }

    static boolean verify(byte[] jar, String sig) {
        // A blank sig counts as unsigned. It is rejected before any key or algorithm lookup.
        if (jar == null || sig == null || sig.isBlank()) return false;
        try {
            var key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            var s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(jar);
            // trim drops the trailing newline a sig file usually has. Malformed base64 throws and
            // lands in the catch as false.
            return s.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (Exception e) {
            Log.error("Could not check the payload's signature", e);
            return false;
        }
    }

    private static boolean check(Path jar, String sig) throws IOException {
        if (sig == null || sig.isBlank()) return false;
        try {
            var key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            var s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            try (var in = Files.newInputStream(jar)) {
                byte[] buf = new byte[65536];
                // Streams the jar in 64 KiB chunks, so a large payload is never held whole in
                // memory.
                for (int n; (n = in.read(buf)) > 0; ) s.update(buf, 0, n);
            }
            return s.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (IOException e) {
            // Rethrown so callers can tell an unreadable jar apart from a bad signature. Bad
            // base64 or a missing algorithm still give false.
            throw e; // reading the jar failed, not a forgery
        } catch (Exception e) {
            Log.error("Could not check the signature on " + jar.getFileName(), e);
            return false;
        }
    }
}
