package dev.weldera.aurora.social;

import dev.weldera.aurora.Aurora;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Making a picture fit to upload, and showing one.
 *
 * <p>Pictures that are too big are scaled down before they are sent; the
 * files on disk are left untouched.</p>
 */
public final class StoryMedia {
    private StoryMedia() {}

    /** Longest edge and byte size above which a picture is scaled down before upload. */
    private static final int MAX_EDGE = 1024;
    private static final int MAX_UPLOAD = 3_500_000;

    /** What to hand it: the bytes as they are, or scaled down when they are too big. */
    public static byte[] encode(Path file) throws Exception {
        // The picture is decoded even when it goes up unchanged, so a file that cannot be read
        // fails here and is never sent.
        byte[] raw = Files.readAllBytes(file);
        try (InputStream in = new java.io.ByteArrayInputStream(raw)) {
            class_1011 img = class_1011.method_4310(
                class_1011.class_1012.field_4997, in);
            try {
                int longest = Math.max(img.method_4307(), img.method_4323());
                // A picture that already fits is sent byte for byte.
                if (longest <= MAX_EDGE && raw.length <= MAX_UPLOAD) return raw;
                // When only the byte size is over, edge equals longest, so the size stays the same
                // and only the encoding changes.
                int edge = Math.min(longest, MAX_EDGE);
                // For example, 4000×3000 gives 1024×768. Math.max keeps a very thin picture from
                // reaching 0, for example 5000×2 gives 1024×1.
                int w = Math.max(1, img.method_4307() * edge / longest);
                int h = Math.max(1, img.method_4323() * edge / longest);
                // box always returns a new image, so out and img are closed separately, out first.
                class_1011 out = box(img, w, h);
                try {
                    // Written out as a PNG through a temp file to get the encoded bytes.
                    Path tmp = Files.createTempFile("aurora-story", ".png");
                    try {
                        out.method_4314(tmp);
                        return Files.readAllBytes(tmp);
                    } finally {
                        // Removed even when writing or reading fails.
                        Files.deleteIfExists(tmp);
                    }
                } finally {
                    out.close();
                }
            } finally {
                img.close();
            }
        }
    }


    /** Average each output pixel over the source pixels it covers. */
    private static class_1011 box(class_1011 src, int w, int h) {
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        int sw = src.method_4307(), sh = src.method_4323();
        for (int y = 0; y < h; y++) {
            // Rows y0 up to y1 of the source. Math.max keeps at least one row when the size does
            // not shrink. For example, a height of 3000 to 768 gives rows 0 to 2 for y = 0.
            int y0 = y * sh / h, y1 = Math.max(y0 + 1, (y + 1) * sh / h);
            for (int x = 0; x < w; x++) {
                int x0 = x * sw / w, x1 = Math.max(x0 + 1, (x + 1) * sw / w);
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int sy = y0; sy < y1 && sy < sh; sy++)
                    for (int sx = x0; sx < x1 && sx < sw; sx++) {
                        int c = src.method_61940(sx, sy);
                        // Each 8-bit channel is summed by its position, so whatever channel order
                        // the image uses is kept. Integer division later rounds each average down.
                        a += c >>> 24 & 255; r += c >>> 16 & 255;
                        g += c >>> 8 & 255;  b += c & 255; n++;
                    }
                // Guards the division should the bounds leave no source pixel.
                if (n == 0) n = 1;
                out.method_61941(x, y,
                    (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
            }

        }
        return out;
    }

    /** A picture ready to draw, with the size to draw it at. */
    public record Picture(class_2960 id, int width, int height) {}

    /**
     * Turn decoded pixels into a texture. The texture takes the image; it is
     * closed here only if registering fails.
     */
    public static Picture upload(String key, class_1011 img) {
        try {
        class_2960 id = class_2960.method_60655("aurora", "story/" + key);
        // From here the texture owns img; the caller must not close it after a normal return.
        class_1043 tex = new class_1043(() -> "aurora/" + key, img);
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(id, tex);
        // The size of the image as uploaded, which fit() uses for shape.
        return new Picture(id, img.method_4307(), img.method_4323());
        } catch (RuntimeException e) {

            // Registering did not take, so nothing else will free it. Close it here.
            img.close();
            throw e;
        }
    }

    /** Draw a picture centred in a box, as large as fits while keeping its shape. */
    public static void fit(class_332 ctx, Picture pic, int x, int y, int w, int h) {
        if (pic == null || w <= 0 || h <= 0 || pic.width() <= 0 || pic.height() <= 0) return;
        // For example, a 400×300 picture in a 200×100 box is first 200×150. That is too tall, so
        // it becomes 133×100, drawn 33 pixels in from the left.
        int dw = w, dh = Math.max(1, w * pic.height() / pic.width());
        if (dh > h) { dh = h; dw = Math.max(1, h * pic.width() / pic.height()); }
        ctx.method_25290(class_10799.field_56883, pic.id(),
            x + (w - dw) / 2, y + (h - dh) / 2, 0.0F, 0.0F, dw, dh, dw, dh);
    }

    // ── Picking one ────────────────────────────────────────────────────────
    //
    // Every tile shows a thumbnail. Decoding them runs off the main thread,
    // one at a time.

    private static final int THUMB_EDGE = 256;
    private static final int MAX_THUMBS = 64;

    /**
     * One thread, so thumbnails decode one at a time and in request order.
     */
    private static final java.util.concurrent.ExecutorService LOADER =
        java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "aurora-story-thumbs");
            t.setDaemon(true);
            return t;
        });

    /**
     * Cached so tiles don't re-decode every frame. Bounded and kept in access
     * order, so the ones on screen stay and the least recently used are given
     * back.
     */
    private static final Map<String, Picture> THUMBS =
        new LinkedHashMap<String, Picture>(16, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Picture> eldest) {
                // Called after each put, so the map goes back to 64 as soon as a 65th arrives.
                if (size() <= MAX_THUMBS) return false;
                // Give the GPU memory back as well as the map entry: a texture has to be dropped by hand.
                class_310.method_1551().method_1531().method_4615(eldest.getValue().id());
                return true;
            }
        };
    private static final Set<String> QUEUED = new HashSet<>();
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Every thumbnail gets a fresh texture id from this count. Ids are never reused, even after
     * eviction.
     */
    private static int locals;

    /** A small picture of a file on disk, or null until it is ready. */
    public static Picture thumbnail(Path file) {
        // Absolute, so the same file reached by different relative paths shares one entry.
        String key = file.toAbsolutePath().toString();
        Picture have = THUMBS.get(key);
        if (have != null) return have;
        // A file that failed once is not queued again while the game runs.
        if (FAILED.contains(key) || !QUEUED.add(key)) return null;

        LOADER.execute(() -> {
            class_1011 decoded = null;
            // Only the decoding runs on the loader; the upload below is done on the game thread.
            try { decoded = scaled(Files.readAllBytes(file), THUMB_EDGE); }
            catch (Exception e) { Aurora.LOG.debug("Could not read {}", file, e); }
            class_1011 ready = decoded;

            class_310.method_1551().execute(() -> {
                // QUEUED is cleared on the game thread, where it is also checked.
                QUEUED.remove(key);
                if (ready == null) { FAILED.add(key); return; }
                try {
                    THUMBS.put(key, upload("local" + locals++, ready));
                } catch (RuntimeException e) {
                    // Not something to crash over, and one bad file must not be
                    // retried every frame.
                    FAILED.add(key);
                    Aurora.LOG.debug("Could not upload thumbnail for {}", file, e);
                }
            });
        });

        return null;
    }

    /** Your screenshots, newest first: where the game writes them. */
    public static List<Path> screenshots() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1697 == null) {
            return List.of();
        }

        Path dir = mc.field_1697.toPath().resolve("screenshots");
        if (!Files.isDirectory(dir)) return List.of();
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            // Names ending in .png in any case are kept, for example "A.PNG". Newest first by
            // modification time.
            return s.filter(Files::isRegularFile)
                .filter(StoryMedia::isPng)
                .sorted(Comparator.<Path>comparingLong(p -> p.toFile().lastModified()).reversed())
                .toList();
        } catch (Exception e) {
            Aurora.LOG.warn("Could not list screenshots", e);
            return List.of();
        }
    }

    /**
     * MP4 clips under your Videos, Movies and Desktop folders, newest first,
     * at most 60 of them.
     */
    public static List<Path> clips() {
        List<Path> out = new ArrayList<>();
        String home = System.getProperty("user.home");
        if (home == null) return out;
        Path base = Path.of(home);

        // Only these folders, and at most four levels down.
        for (String rel : new String[]{"Videos", "Movies", "Desktop"}) {
            Path dir = base.resolve(rel);
            if (!Files.isDirectory(dir)) continue;
            // Depth 4 counts the folder itself as 0, so files up to four levels below it are
            // found.
            try (java.util.stream.Stream<Path> s = Files.walk(dir, 4)) {
                s.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT)
                        .endsWith(".mp4"))
                    .forEach(out::add);
            } catch (Exception e) {
                // A failure partway through keeps the files found before it.
                Aurora.LOG.debug("Could not walk {}", dir, e);
            }
        }
        // Sorted across all three folders together, before the cut to 60.
        out.sort(Comparator.<Path>comparingLong(p -> p.toFile().lastModified()).reversed());
        // subList is a view over out, so callers see the newest 60.
        return out.size() > 60 ? out.subList(0, 60) : out;
    }

    private static boolean isPng(Path p) {
        return p.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".png");
    }

    private static class_1011 scaled(byte[] raw, int maxEdge) throws Exception {
        class_1011 src;
        try (InputStream in = new ByteArrayInputStream(raw)) {
            src = class_1011.method_4310(class_1011.class_1012.field_4997, in);
        }

        int longest = Math.max(src.method_4307(), src.method_4323());
        // Returned as it is when it already fits; the caller then owns src.
        if (longest <= maxEdge) return src;
        try {
            int w = Math.max(1, src.method_4307() * maxEdge / longest);
            int h = Math.max(1, src.method_4323() * maxEdge / longest);
            return box(src, w, h);
        } finally {
            // box made a new image, so src is no longer needed and is closed here.
            src.close();
        }
    }
}
