// Stand-in for payloads.example: the launcher's version probe and payload download.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Serves the jar named by --jar, read afresh on each request; without one every path is a 404. */
final class PayloadsHost implements HttpHandler {
    private final Path jar;

    PayloadsHost(String jar) { this.jar = jar == null ? null : Path.of(jar); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (jar == null || !"GET".equals(ex.getRequestMethod()) || !Files.isRegularFile(jar)) {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
        } else if (path.equals("/cosmetics/payload/version")) {
            byte[] bytes = Files.readAllBytes(jar);
            Path sig = jar.resolveSibling(jar.getFileName() + ".sig");
            // The sig is sent only when a file lies beside the jar.
            String json = "{\"sha256\":\"" + sha256(bytes) + "\",\"size\":" + bytes.length
                    + (Files.isRegularFile(sig) ? ",\"sig\":\"" + Files.readString(sig).trim() + "\"" : "") + "}";
            LocalServers.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/cosmetics/payload")) {
            LocalServers.send(ex, 200, "application/java-archive", Files.readAllBytes(jar));
        } else {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
