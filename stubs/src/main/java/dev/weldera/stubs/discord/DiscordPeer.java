// Stand-in for the Discord desktop app's IPC peer: answers the handshake and prints each activity it gets.
package dev.weldera.stubs.discord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Listens on the socket the game probes first: $XDG_RUNTIME_DIR (else $TMPDIR, else /tmp)
 * /discord-ipc-0. Frames are a little-endian opcode and length, then UTF-8 JSON. Options:
 * --user NAME (the user READY names; "Peer" by default), --app-id ID (any other client id is
 * refused with a CLOSE), --assets KEY,KEY (the app's image keys: a large_image not among them is
 * left out of the reply), --index N (listen on discord-ipc-N instead).
 */
public final class DiscordPeer {
    private static final int OP_HANDSHAKE = 0, OP_FRAME = 1, OP_CLOSE = 2, OP_PING = 3, OP_PONG = 4;

    private final String user;
    private final String appId;
    private final List<String> assets;

    private DiscordPeer(Map<String, String> options) {
        user = options.getOrDefault("user", "Peer");
        appId = options.get("app-id");
        assets = options.containsKey("assets") ? List.of(options.get("assets").split(",")) : null;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Expected --option value, got " + args[i]);
            options.put(args[i].substring(2), args[i + 1]);
        }
        String dir = System.getenv("XDG_RUNTIME_DIR");
        if (dir == null) dir = System.getenv("TMPDIR");
        if (dir == null) dir = "/tmp";
        Path path = Path.of(dir, "discord-ipc-" + options.getOrDefault("index", "0"));
        // A socket file left by an earlier run would make the bind fail.
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { Files.deleteIfExists(path); } catch (IOException ignored) {}
        }));
        System.out.println("Discord peer on " + path);
        DiscordPeer peer = new DiscordPeer(options);
        while (true) {
            SocketChannel client = server.accept();
            Thread.ofVirtual().start(() -> peer.serve(client));
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            DataInputStream in = new DataInputStream(Channels.newInputStream(client));
            OutputStream out = Channels.newOutputStream(client);
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                ByteBuffer hb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int op = hb.getInt();
                byte[] body = new byte[hb.getInt()];
                in.readFully(body);
                JsonObject msg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                switch (op) {
                    case OP_HANDSHAKE -> {
                        String id = msg.has("client_id") ? msg.get("client_id").getAsString() : "";
                        // Without --app-id any client id passes, while Discord checks the id
                        // against its registered applications.
                        if (appId != null && !appId.equals(id)) {
                            System.out.println("[discord] refused client id " + id);
                            write(out, OP_CLOSE, "{\"code\":4000,\"message\":\"Invalid Client ID\"}");
                            return;
                        }
                        System.out.println("[discord] handshake, client id " + id);
                        write(out, OP_FRAME, ready().toString());
                    }
                    case OP_FRAME -> write(out, OP_FRAME, command(msg).toString());
                    case OP_PING -> write(out, OP_PONG, msg.toString());
                    case OP_CLOSE -> {
                        System.out.println("[discord] closed by the client");
                        return;
                    }
                    default -> {
                        System.out.println("[discord] unknown opcode " + op + ", closing");
                        return;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away (EOF) or sent what is not a frame: this connection ends.
            System.out.println("[discord] connection ended: " + e);
        }
    }

    private JsonObject ready() {
        JsonObject u = new JsonObject();
        // The id is the name's hashCode read as unsigned, so one --user always gets the same id,
        // where Discord sends the account's own id.
        u.addProperty("id", Long.toUnsignedString(Integer.toUnsignedLong(user.hashCode())));
        u.addProperty("username", user.toLowerCase());
        u.addProperty("global_name", user);
        JsonObject data = new JsonObject();
        data.addProperty("v", 1);
        data.add("user", u);
        JsonObject r = new JsonObject();
        r.addProperty("cmd", "DISPATCH");
        r.addProperty("evt", "READY");
        r.add("data", data);
        return r;
    }

    /** SET_ACTIVITY is printed and echoed back (less unknown images); other commands get an ERROR event. */
    private JsonObject command(JsonObject msg) {
        String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
        JsonObject r = new JsonObject();
        r.addProperty("cmd", cmd);
        if (msg.has("nonce")) r.add("nonce", msg.get("nonce"));
        JsonObject args = msg.has("args") ? msg.getAsJsonObject("args") : new JsonObject();
        if (!"SET_ACTIVITY".equals(cmd)) {
            JsonObject err = new JsonObject();
            err.addProperty("code", 4000);
            err.addProperty("message", "Unknown command " + cmd);
            r.addProperty("evt", "ERROR");
            r.add("data", err);
            return r;
        }
        JsonElement activity = args.get("activity");
        // The activity is only printed and echoed in the reply, where Discord shows it on the
        // user's profile.
        System.out.println("[discord] SET_ACTIVITY pid " + args.get("pid") + ": " + activity);
        if (activity != null && activity.isJsonObject()) {
            JsonObject echo = activity.getAsJsonObject().deepCopy();
            JsonObject a = echo.has("assets") ? echo.getAsJsonObject("assets") : null;
            if (a != null && assets != null && a.has("large_image") && !assets.contains(a.get("large_image").getAsString())) {
                a.remove("large_image");
            }
            r.add("data", echo);
        }
        r.add("evt", null);
        return r;
    }

    private static void write(OutputStream out, int op, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(body.length).put(body);
        out.write(buf.array());
        out.flush();
    }
}
