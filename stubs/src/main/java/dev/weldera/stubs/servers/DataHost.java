// Stand-in for the player-data hosts (Mojang names, profiles and textures, OptiFine capes, the tier
// sites, crafty.gg and ashcon.app): it answers from a data folder that the person running it fills.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A GET for https://HOST/PATH is answered with the file DIR/HOST/PATH, where DIR is --data.
 * The file may also carry the ending .json, .png or .webp, which sets the content type; a path
 * whose exact case is not there is tried in lower case (names are asked for as typed). Anything
 * else is a 404, as is every request when no --data is given. The query is not part of the
 * file name. The paths the code asks for:
 * <pre>
 * api.mojang.com/users/profiles/minecraft/NAME.json           {"id": "32 hex", "name": "..."}
 * sessionserver.mojang.com/session/minecraft/profile/HEX.json {"id", "name", "properties": [{"name": "textures", "value": base64}]}
 * textures.minecraft.net/texture/HASH.png                     skins and the cape catalogue's capes
 * s.optifine.net/capes/NAME.png                               46x22 or a whole multiple of it
 * mctiers.com/api/v2/profile/DASHED-UUID.json                 {"rankings": {SLUG: {"tier", "pos", "retired", ...}}}
 * pvptiers.com/api/profile/HEX.json, subtiers.net/api/profile/HEX.json   the same shape
 * pvphq.com/api/ranked/DASHED-UUID.json                       {"data": {MODE: {"grantedTier": "HT3", "tr": 1234}}}
 * api.crafty.gg/api/v2/players/DASHED-UUID.json               {"data": {"usernames": [{"username", "changed_at", "hidden"}]}}
 * api.ashcon.app/mojang/v2/user/DASHED-UUID.json              {"username_history": [{"username", "changed_at"}]}
 * render.crafty.gg/3d/bust/DASHED-UUID.webp                   the bust image (WebP, or PNG)
 * </pre>
 */
final class DataHost implements HttpHandler {
    private static final String[] ENDINGS = {"", ".json", ".png", ".webp"};

    private final Path dir;

    DataHost(String dir) { this.dir = dir == null ? null : Path.of(dir).toAbsolutePath().normalize(); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Path file = "GET".equals(ex.getRequestMethod()) ? find(ex) : null;
        if (file == null) {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        LocalServers.send(ex, 200, type, Files.readAllBytes(file));
    }

    /** The file for this request, or null; it must lie inside the host's own folder. */
    private Path find(HttpExchange ex) {
        if (dir == null) return null;
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Path root = dir.resolve(host).normalize();
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceFirst("^/+", "");
        for (String p : new String[]{path, path.toLowerCase(Locale.ROOT)}) {
            for (String ending : ENDINGS) {
                Path file = root.resolve(p + ending).normalize();
                if (file.startsWith(root) && !file.equals(root) && Files.isRegularFile(file)) return file;
            }
        }
        return null;
    }
}
