package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.fail;

import dev.weldera.stubs.servers.LocalServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

/**
 * The local servers under the outside hosts' own names, for code with no setting for its address:
 * 127.0.0.1 ports 443 and 80 (surefire's jdk.net.hosts.file points the names there), the data
 * hosts answering from a folder under target/ that the test fills. The JVM's default TLS context
 * is made once, on first use, so a test class calls start() first in its @BeforeAll; surefire
 * gives each test class a JVM of its own.
 */
public final class OutsideHosts {
    private OutsideHosts() {}

    private static LocalServers servers;
    private static Path data;

    public static void start(Class<?> test) throws Exception {
        Path dir = Path.of("target", "outside-hosts", test.getSimpleName()).toAbsolutePath();
        // Files of an earlier run would answer what this run expects to be a 404.
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        data = Files.createDirectories(dir.resolve("data"));
        try {
            servers = LocalServers.start("--certs", dir.resolve("certs").toString(), "--data", data.toString());
        } catch (SocketException e) {
            throw new IllegalStateException("The outside hosts need ports 443 and 80 on 127.0.0.1, free and as root;"
                    + " stop local servers started by hand (" + e.getMessage() + ")", e);
        }
        System.setProperty("javax.net.ssl.trustStore", servers.trustStore().toString());
    }

    public static void stop() {
        if (servers != null) servers.stop();
    }

    /** The file that answers a GET of https://HOST/PATH, given as "HOST/PATH" (an ending such as .json may follow). */
    public static void put(String hostAndPath, byte[] body) throws IOException {
        Path file = data.resolve(hostAndPath);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    public static void put(String hostAndPath, String json) throws IOException {
        put(hostAndPath, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of that size, filled with one colour. */
    public static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public static String hex(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /** Waits up to 10 s, running the client thread's queued work meanwhile. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                class_310.method_1551().runTasks();
                if (done.getAsBoolean()) return;
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        fail("Timed out");
    }
}
