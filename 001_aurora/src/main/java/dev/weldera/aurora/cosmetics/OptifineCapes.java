package dev.weldera.aurora.cosmetics;

import dev.weldera.aurora.Aurora;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

// OptiFine cape importer: download a player's cape from OptiFine's cape
// server and save it into the cape folder as a custom cape.
//
// Built on java.net.http, java.awt.image and javax.imageio only.
public final class OptifineCapes {
    // OptiFine's cape server: one PNG per player name. The file is a
    // 46x22 image (or an integer multiple of it); it is converted to the
    // 64x32 layout before saving.
    private static final String URL = "http://s.optifine.net/capes/%s.png";

    private static final int BASE_WIDTH = 46;
    private static final int CAPE_W = 22;
    private static final int CAPE_H = 17;
    private static final int MC_W = 64;
    private static final int MC_H = 32;

    private OptifineCapes() {}

    // Cape ids are the source URL itself.
    public static String idFor(String username) {
        return String.format(URL, username.trim());
    }

    // The OptiFine username a cape id points at, or null if the id isn't
    // an OptiFine cape URL. The whole URL shape is matched, not just a
    // prefix, so other links are not taken for OptiFine capes.
    public static String usernameOf(String id) {
        if (id == null) return null;
        int at = id.indexOf("s.optifine.net/capes/");
        if (at < 0 || !id.endsWith(".png")) return null;
        String user = id.substring(at + "s.optifine.net/capes/".length(), id.length() - 4);
        // An empty name, or one with a slash, is a different path rather than a single player
        // file.
        return user.isEmpty() || user.contains("/") ? null : user;
    }

    // The local cape name an import is saved under. Deterministic and
    // namespaced ("optifine <user>"), so re-importing a name OVERWRITES
    // its file instead of piling up duplicates.
    public static String localName(String username) {
        return CapeManager.key("optifine " + username.trim());
    }

    // Download and save asynchronously. onDone runs on the client thread
    // with the saved cape's name or null on ANY failure (network down,
    // player has no cape, or a layout we don't understand).
    // callback null = fire and forget.
    public static void importAsync(String username, Consumer<String> onDone) {
        Thread t = new Thread(() -> {
            String saved = null;
            try {
                saved = importBlocking(username);
            } catch (Exception e) {
                Aurora.LOG.warn("OptiFine cape import failed for '{}'", username, e);
            }
            if (onDone != null) {
                final String result = saved;
                // The callback is handed to the client executor so it runs on the client thread
                // and never on this worker. This happens after a failed import too.
                class_310.method_1551().execute(() -> onDone.accept(result));
            }
        }, "Aurora-OptifineCape");
        // Daemon, so a slow or hanging download never keeps the game process from exiting.
        t.setDaemon(true);
        t.start();
    }

    // Blocking fetch + convert + save. Runs on the worker thread only.
    private static String importBlocking(String username) throws Exception {
        // A null or blank name stops here, before any network request.
        String clean = username == null ? "" : username.trim();
        if (clean.isEmpty()) return null;
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(String.format(URL, clean)))
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Any non-200 reply, including a player without a cape, ends the import with null.
        if (res.statusCode() != 200 || res.body() == null || res.body().length == 0) return null;

        BufferedImage src;
        try (ByteArrayInputStream in = new ByteArrayInputStream(res.body())) {
            src = ImageIO.read(in);
        }
        // ImageIO.read yields null when no reader recognizes the bytes.
        if (src == null) return null;
        BufferedImage out = convert(src);
        if (out == null) {
            Aurora.LOG.warn("Unexpected OptiFine cape size {}×{} for '{}'",
                    src.getWidth(), src.getHeight(), clean);
            return null;
        }

        Path dir = CapeManager.capeDir();
        Files.createDirectories(dir);
        // Same key as localName, so a re-import writes over the same file.
        String name = CapeManager.key("optifine " + clean);
        Path file = dir.resolve(name + ".png");
        ImageIO.write(out, "PNG", file.toFile());
        // Pick up the new file right away.
        CapeManager.rescan();
        return name;
    }

    // Copy the top-left 22x17 cape region of a 46x22 source into a
    // 64x32 image, both scaled by the same integer factor; the rest of
    // the target stays transparent. Returns null for a source that isn't
    // an integer multiple of 46x22.
    static BufferedImage convert(BufferedImage src) {
        int scale = src.getWidth() / BASE_WIDTH;
        // Width and height must be the same whole multiple of 46 and 22. Example: a 92x44 source
        // gives scale 2, a 128x64 target and a 44x34 copied region. A 92x40 source, or any width
        // under 46 (scale 0), returns null.
        if (scale < 1 || src.getWidth() != BASE_WIDTH * scale || src.getHeight() != CAPE_W * scale) {
            return null;
        }
        BufferedImage out = new BufferedImage(MC_W * scale, MC_H * scale, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < CAPE_W * scale; x++) {
            for (int y = 0; y < CAPE_H * scale; y++) {
                out.setRGB(x, y, src.getRGB(x, y));
            }
        }
        return out;
    }
}
