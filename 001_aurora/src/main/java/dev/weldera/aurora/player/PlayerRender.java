package dev.weldera.aurora.player;

import dev.weldera.aurora.Aurora;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Fetches and caches a player's 3D bust render from crafty.gg as dynamic
 * textures, keyed by UUID. The first request is async (the texture appears
 * once loaded); registered textures are kept for the session in the cache
 * below. If no WebP image decoder is available, renders are disabled.
 */
public final class PlayerRender {

    /**
     * The UUID is appended in its dashed toString form.
     */
    private static final String API = "https://render.crafty.gg/3d/bust/";
    private static final String AGENT = "Aurora/1.0 (Minecraft client)";
    private PlayerRender() {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final Map<UUID, class_2960> CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> INFLIGHT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    private static final long RETRY_BACKOFF_MS = 60_000L;
    /**
     * noDecoder is never reset here, so once set, get returns null for every player for the rest
     * of the session.
     */
    private static volatile boolean scanned, noDecoder;

    /** Cached render, or {@code null} if not loaded yet / the fetch failed. */
    public static class_2960 get(UUID uuid) {
        // Once noDecoder is set, no more requests are made.
        if (uuid == null || noDecoder) return null;
        class_2960 hit = CACHE.get(uuid);
        if (hit != null) return hit;
        Long after = RETRY_AFTER.get(uuid);
        if (after != null && System.currentTimeMillis() < after) return null;
        fetch(uuid);
        return null;
    }

    private static void fetch(UUID uuid) {
        if (INFLIGHT.putIfAbsent(uuid, Boolean.TRUE) != null) return;
        Thread t = new Thread(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(API + uuid))
                        .header("User-Agent", AGENT)
                        .timeout(Duration.ofSeconds(12))
                        .GET().build();
                HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // Any non-2xx status or an empty body backs off for one minute, the same as a
                // network error.
                if (res.statusCode() / 100 != 2 || res.body() == null || res.body().length == 0) {
                    backOff(uuid); return;
                }
                BufferedImage img = decode(res.body());
                if (img == null) { backOff(uuid); return; }
                // Build the pixel buffer here in the background, then hand it
                // ready-made to the client thread for texture registration.
                class_1011 nativeImage = toNative(img);
                // Registration runs later on the client thread. INFLIGHT is cleared by the finally
                // below, possibly before that.
                class_310.method_1551().execute(() -> {
                    try {
                        class_2960 id = class_2960.method_60655("aurora",
                                "render/" + uuid.toString().replace("-", ""));
                        class_310.method_1551().method_1531().method_4616(id,
                                new class_1043(id::toString, nativeImage));
                        CACHE.put(uuid, id);
                        RETRY_AFTER.remove(uuid);
                    } catch (Throwable ex) { nativeImage.close(); backOff(uuid); }
                });
            } catch (Throwable e) { backOff(uuid); }
            finally { INFLIGHT.remove(uuid); }
        }, "aurora-render");
        t.setDaemon(true);
        t.start();
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            // Scan for ImageIO plugins once so readers registered by other
            // libraries on the classpath are picked up.
            if (!scanned) { ImageIO.scanForPlugins(); scanned = true; }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no registered reader recognizes the bytes. Renders
            // are disabled for every player only when no WebP reader is registered at all.
            if (img == null && !ImageIO.getImageReadersBySuffix("webp").hasNext()) {
                noDecoder = true;
                Aurora.LOG.info("No WebP reader available, player renders disabled (YetAnotherConfigLib normally provides one).");
            }
            return img;
        } catch (Throwable t) { return null; }
    }

    /** Pixel-copy on the fetcher thread; ARGB ints into a native image. */
    private static class_1011 toNative(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        class_1011 out = new class_1011(w, h, false);
        // This is one getRGB call per pixel, for example 65,536 for a 256×256 image, kept off the
        // client thread.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.method_61941(x, y, img.getRGB(x, y));
        return out;
    }

    private static void backOff(UUID uuid) {
        RETRY_AFTER.put(uuid, System.currentTimeMillis() + RETRY_BACKOFF_MS);
    }

    /** True if a cached dynamic texture exists for this uuid. */
    public static boolean has(UUID uuid) {
        return uuid != null && CACHE.containsKey(uuid);
    }
}
