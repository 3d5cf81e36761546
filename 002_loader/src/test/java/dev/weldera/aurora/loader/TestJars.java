package dev.weldera.aurora.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Payload jars for the tests. None is signed by Aurora's key: there is no key pair here. */
final class TestJars {
    /** A well-formed Ed25519 signature length that no key made. */
    static final String FORGED = Base64.getEncoder().encodeToString(new byte[64]);

    static byte[] jar(String modJson) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(modJson.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
