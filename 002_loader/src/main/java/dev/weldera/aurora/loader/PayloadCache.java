package dev.weldera.aurora.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The payload on disk: payload.jar with payload.jar.sig beside it, and a jar staged for the
 *  next launch (payload.staged.jar, with its sig). */
final class PayloadCache {
    private PayloadCache() {}

    /** A payload jar, its signature (null when none came with it) and its lowercase hex SHA-256. */
    record Entry(byte[] jar, String sig, String sha) {
        static Entry of(byte[] jar, String sig) {
            try {
                return new Entry(jar, sig, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Path current(Path payloadDir) { return payloadDir.resolve("payload.jar"); }

    static Path staged(Path payloadDir) { return payloadDir.resolve("payload.staged.jar"); }

    /** The cached payload, or null when there is none, it can't be read or its sig fails. */
    static Entry read(Path payloadDir) {
        Path jar = current(payloadDir);
        if (!Files.isRegularFile(jar)) return null;
        if (!PayloadSignature.verify(jar)) {
            Log.warn("Cached payload failed its signature check, ignoring it");
            return null;
        }
        try {
            return Entry.of(Files.readAllBytes(jar), Files.readString(PayloadSignature.sigFor(jar)).trim());
        } catch (IOException e) {
            Log.error("Could not read the cached payload", e);
            return null;
        }
    }

    /** Moves a staged jar that verifies over the cached one. A forged one is deleted; one that
     *  can't be read is left for the next launch. */
    static void promote(Path payloadDir) {
        Path staged = staged(payloadDir);
        if (!Files.isRegularFile(staged)) return;
        try {
            if (PayloadSignature.verifyReadable(staged)) {
                Path jar = current(payloadDir);
                PayloadUpdater.moveWithRetry(PayloadSignature.sigFor(staged), PayloadSignature.sigFor(jar));
                PayloadUpdater.moveWithRetry(staged, jar);
                Log.info("Staged payload promoted");
            } else {
                Log.warn("Staged payload is not signed by Aurora, discarded");
                Files.deleteIfExists(staged);
                Files.deleteIfExists(PayloadSignature.sigFor(staged));
            }
        } catch (IOException e) {
            Log.error("Could not promote the staged payload", e);
        }
    }

    static boolean hasModJson(byte[] jar) { return modJson(jar) != null; }

    /** The jar's fabric.mod.json, or null when it has none or isn't a readable zip. */
    static String modJson(byte[] jar) {
        try (var zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("fabric.mod.json")) return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {}
        return null;
    }

    /** Writes the jar and its sig beside it, each through a temporary file and the jar last, so a
     *  failed write leaves the old jar in place. Without a sig any old one is removed. */
    static void write(Path target, Entry e) throws IOException {
        Files.createDirectories(target.getParent());
        Path sig = PayloadSignature.sigFor(target);
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, e.jar());
        if (e.sig() == null) {
            Files.deleteIfExists(sig);
        } else {
            Path sigTmp = sig.resolveSibling(sig.getFileName() + ".tmp");
            Files.writeString(sigTmp, e.sig());
            PayloadUpdater.moveWithRetry(sigTmp, sig);
        }
        PayloadUpdater.moveWithRetry(tmp, target);
    }
}
