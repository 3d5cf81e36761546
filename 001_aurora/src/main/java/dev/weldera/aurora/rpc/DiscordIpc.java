package dev.weldera.aurora.rpc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Discord Rich Presence over the local IPC pipe. Pure JDK, no native libs.
 *
 * <p>Wire: every message is an opcode/length-prefixed frame over a named pipe
 * ({@code discord-ipc-N}; a Unix domain socket off Windows). Every pipe that accepts the
 * handshake is kept, and the activity is pushed to each of them. The PID is taken from the
 * current process.
 */
public final class DiscordIpc {

    // Wire opcodes
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;

    private DiscordIpc() {
    }

    /**
     * Copy-on-write, so update can remove a dead pipe while iterating without a
     * ConcurrentModificationException.
     */
    private static final List<Pipe> pipes = new CopyOnWriteArrayList<>();
    private static volatile boolean connected;
    private static volatile String status = "Not connected";
    /**
     * Read once at class load. Every activity carries this process's id.
     */
    private static final long PID = ProcessHandle.current().pid();

    /** After a failure, hold off this long before re-scanning the pipes. */
    private static final long RETRY_MS = 30_000;

    /** How long to wait on one pipe read before writing it off as dead. */
    private static final long READ_TIMEOUT_MS = 2000;

    /** Don't re-open the pipe before this time; {@code 0} means scan now. */
    private static volatile long retryAfter;

    /**
     * The client id the app last told us is wrong, so we stop asking about it.
     * Cleared by {@link #resetBackoff()}.
     */
    private static volatile String rejectedId;

    static {
        // close runs on a daemon thread, and the hook waits at most 500 ms. A close stuck on the
        // lock or a pipe write then cannot hold up JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Thread t = new Thread(() -> {
                try { close(); } catch (Throwable ignored) {}
            }, "Aurora-DiscordIpc-close");
            t.setDaemon(true);
            t.start();
            try { t.join(500); } catch (InterruptedException ignored) {}
        }, "Aurora-DiscordIpc-shutdown"));

        Aurora.LOG.debug("Discord IPC ready");
    }

    /** True if at least one Discord client is connected. */
    public static boolean isConnected() {
        return connected;
    }

    /** Human status line for the watermark. */
    public static String getStatus() {
        return status;
    }

    /** Retry an unreachable or rejecting app now instead of waiting out the cooldown. */
    public static synchronized void resetBackoff() {
        retryAfter = 0;
        rejectedId = null;
    }

    /**
     * Connect to every pipe Discord has open, picking up all clients running.
     * Does nothing if something is already connected, no client id is set, the id
     * was rejected, or we're backing off.
     */
    public static synchronized boolean connect(String clientId) {
        // Once connected, no rescan happens, so clients started later are only found after a
        // disconnect.
        if (connected) return true;
        if (clientId == null || clientId.isBlank()) {
            status = "Set a Client ID";
            return false;
        }
        // The trimmed id is what gets compared with rejectedId and sent in the handshake.
        String id = clientId.trim();
        // The id was already answered. Do not talk to the app again with it.
        if (id.equals(rejectedId)) return false;
        // Don't thrash the pipe while the app is off; wait before re-scanning.
        if (System.currentTimeMillis() < retryAfter) return false;

        boolean sawPipe = false;
        String user = null;
        int clients = 0;

        // Only indices 0 to 9 are probed. Every pipe that answers the handshake is kept, not just
        // the first.
        for (int i = 0; i < 10; i++) {
            Pipe f;
            try {
                f = Pipe.open(pipePath(i));
                sawPipe = true; // a pipe exists at this index
            } catch (Exception notThere) {
                continue; // no client on this index
            }

            try {
                JsonObject hs = new JsonObject();
                hs.addProperty("v", 1);
                hs.addProperty("client_id", id);
                write(f, OP_HANDSHAKE, hs.toString());
                Frame reply = read(f);

                if (reply.opcode == OP_CLOSE) {
                    // A definitive answer, not a failure. Nothing will change
                    // until the application id changes, so stop probing.
                    String msg = reply.json != null && reply.json.has("message")
                            ? reply.json.get("message").getAsString() : "Refused by Discord";
                    status = msg;
                    rejectedId = id;
                    closeQuietly(f);
                    return false;
                }

                pipes.add(f);
                connected = true;
                // The user name comes from the first client that accepts.
                if (user == null) user = userSuffix(reply);
                clients++;
            } catch (Exception e) {
                // Handshake failed on this pipe; try the next one.
                closeQuietly(f);
            }
        }

        if (clients > 0) {
            // For example, two clients with a named user give "Connected as Name (2 clients)".
            status = "Connected" + (user == null ? "" : user)
                    + (clients > 1 ? " (" + clients + " clients)" : "");
            Aurora.LOG.info("Discord RPC {}", status);
            return true;
        }

        status = sawPipe ? "Discord handshake failed" : "Discord not found";
        // The cooldown is set only when no client accepted. A CLOSE reply returns earlier and is
        // remembered through rejectedId instead.
        retryAfter = System.currentTimeMillis() + RETRY_MS;
        return false;
    }

    /** Send the activity to every connected client, connecting first if needed. */
    public static synchronized void update(String clientId, String details, String state, String largeImage,
                                           String largeText, long startEpochSec) {
        if (!connected) {
            // connect honours the rejected id and the cooldown, so update silently does nothing in
            // those cases.
            if (!connect(clientId)) return;
        }

        try {
            JsonObject activity = new JsonObject();
            if (notBlank(details)) activity.addProperty("details", details);
            if (notBlank(state)) activity.addProperty("state", state);
            // A start of 0 or less leaves out the timestamps object.
            if (startEpochSec > 0) {
                JsonObject ts = new JsonObject();
                ts.addProperty("start", startEpochSec);
                activity.add("timestamps", ts);
            }
            if (notBlank(largeImage)) {
                JsonObject assets = new JsonObject();
                assets.addProperty("large_image", largeImage);
                // large_text is only sent alongside a large image.
                if (notBlank(largeText)) assets.addProperty("large_text", largeText);
                activity.add("assets", assets);
            }
            activity.addProperty("type", 0);
            activity.addProperty("instance", false);

            JsonObject args = new JsonObject();
            args.addProperty("pid", PID);
            args.add("activity", activity);

            JsonObject frame = new JsonObject();
            frame.addProperty("cmd", "SET_ACTIVITY");
            frame.add("args", args);
            frame.addProperty("nonce", UUID.randomUUID().toString());

            // Push to every client. Keep the first reply, or a CLOSE if any client sends one.
            Frame reply = null;
            // This walks a snapshot of the list, so removals inside the loop do not skip pipes.
            for (Pipe f : pipes) {
                try {
                    write(f, OP_FRAME, frame.toString());
                    Frame r = read(f);
                    // A CLOSE from any client wins over an earlier normal reply.
                    if (reply == null || r.opcode == OP_CLOSE) reply = r;
                } catch (Exception dead) {
                    // This client dropped. Pull it out and keep the other pipes.
                    pipes.remove(f);
                    closeQuietly(f);
                }
            }

            if (pipes.isEmpty()) {
                connected = false;
                status = "Reconnecting…";
                return;
            }
            if (reply == null) return;

            if (reply.opcode == OP_CLOSE) {
                String msg = reply.json != null && reply.json.has("message")
                        ? reply.json.get("message").getAsString() : "Rejected";
                // The status is set after close, because close overwrites it with "Not connected".
                close();
                status = msg;
                return;
            }

            String err = errorMessage(reply);
            status = err != null ? err : "Connected" + imageWarning(reply, largeImage);
        } catch (Exception e) {
            // Any unexpected failure drops every pipe. The next update reconnects through connect.
            close();
            status = "Reconnecting…";
        }
    }

    /** Send CLOSE to every pipe and drop them all. */
    public static synchronized void close() {
        // Cleared first, so the flag is already false even if a pipe fails to close.
        connected = false;
        for (Pipe f : pipes) {
            try {
                // The CLOSE frame is best effort. The file is closed whether or not it was sent.
                write(f, OP_CLOSE, "{}");
            } catch (Exception ignored) {
            }
            closeQuietly(f);
        }
        pipes.clear();
        status = "Not connected";
    }

    private record Frame(int opcode, JsonObject json) {
    }

    // ─── wire I/O ──────────────────────────────────────────────────────────────

    private static void write(Pipe f, int opcode, String payload) throws Exception {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // Frame layout is a 4-byte opcode, then a 4-byte body length, both little-endian, then the
        // UTF-8 body. For example, CLOSE with "{}" is 8 + 2 = 10 bytes.
        ByteBuffer buf = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(opcode);
        buf.putInt(body.length);
        buf.put(body);
        f.write(buf.array());
    }

    private static Frame read(Pipe f) throws Exception {
        byte[] head = readBytes(f, 8);
        ByteBuffer hb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = hb.getInt();
        int len = hb.getInt();
        // Bodies over 1 << 20 = 1,048,576 bytes, or with a negative length, are refused before any
        // allocation.
        if (len < 0 || len > 1 << 20) throw new IllegalStateException("bad frame length " + len);
        byte[] body = readBytes(f, len);
        JsonObject json = null;
        try {
            // An unparsable or non-object body leaves json null, and the frame is still returned.
            // Callers check for null.
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
        }
        return new Frame(opcode, json);
    }

    private static byte[] readBytes(Pipe f, int n) throws Exception {
        // Zero length returns at once without polling.
        if (n == 0) return new byte[0];
        byte[] out = new byte[n];
        int got = 0;
        long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
        while (got < n) {
            // Bytes are polled via available() in 5 ms steps rather than a blocking
            // read. The 2000 ms deadline covers the whole call, so header and body reads each get
            // their own 2 s.
            long available = f.available();
            if (available <= 0) {
                // A silent pipe just stays empty; without this timeout the read would wait forever.
                if (System.currentTimeMillis() > deadline)
                    throw new IOException("Discord did not reply within " + READ_TIMEOUT_MS + "ms");
                Thread.sleep(5);
                continue;
            }
            // Never asks for more than is both needed and available.
            int want = (int) Math.min(n - got, available);
            int read = f.read(out, got, want);
            if (read < 0) throw new IOException("pipe closed");
            got += read;
        }
        return out;
    }

    // ─── reply parsing ────────────────────────────────────────────────────────────

    /** The ERROR event message, if this reply is one. */
    private static String errorMessage(Frame reply) {
        try {
            // A missing or JSON-null evt means this is not an error reply.
            if (reply.json == null || !reply.json.has("evt") || reply.json.get("evt").isJsonNull()) return null;
            if (!"ERROR".equals(reply.json.get("evt").getAsString())) return null;
            JsonObject data = reply.json.getAsJsonObject("data");
            return data != null && data.has("message") ? data.get("message").getAsString() : "Rejected by Discord";
        } catch (Exception ignored) {
            return null;
        }
    }

    /** " as Name" from the user in a reply's data, or "" if absent. */
    private static String userSuffix(Frame reply) {
        try {
            JsonObject user = reply.json.getAsJsonObject("data").getAsJsonObject("user");
            // global_name is preferred, with username as the fallback. Any missing field lands in
            // the catch and yields "".
            String name = user.has("global_name") && !user.get("global_name").isJsonNull()
                    ? user.get("global_name").getAsString() : user.get("username").getAsString();
            return notBlank(name) ? " as " + name : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Warns when the reply dropped the large image. */
    private static String imageWarning(Frame reply, String largeImage) {
        if (!notBlank(largeImage)) return "";
        try {
            JsonObject data = reply.json.getAsJsonObject("data");
            JsonObject assets = data.has("assets") ? data.getAsJsonObject("assets") : null;
            boolean kept = assets != null && assets.has("large_image");
            // For example, largeImage "logo" missing from the echoed assets gives " (no image
            // \"logo\")".
            return (kept ? "" : " (no image \"" + largeImage + "\")");
        } catch (Exception ignored) {
            return "";
        }
    }

    // ─── helpers ──────────────────────────────────────────────────────────────

    private static void closeQuietly(Pipe f) {
        try {
            f.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * A Windows named pipe opened as a file, or elsewhere a Unix domain socket, which
     * RandomAccessFile cannot open. The socket is non-blocking: available() reads what has come in.
     */
    private static final class Pipe {
        private final RandomAccessFile file;
        private final SocketChannel socket;
        private final ByteBuffer in = ByteBuffer.allocate(8192).flip();

        private Pipe(RandomAccessFile file, SocketChannel socket) {
            this.file = file;
            this.socket = socket;
        }

        static Pipe open(String path) throws IOException {
            if (path.startsWith("\\\\")) return new Pipe(new RandomAccessFile(path, "rw"), null);
            SocketChannel socket = SocketChannel.open(UnixDomainSocketAddress.of(path));
            socket.configureBlocking(false);
            return new Pipe(null, socket);
        }

        long available() throws IOException {
            if (file != null) return file.length() - file.getFilePointer();
            if (!in.hasRemaining()) {
                int got = socket.read(in.clear());
                in.flip();
                if (got < 0) throw new IOException("pipe closed");
            }
            return in.remaining();
        }

        int read(byte[] b, int off, int len) throws IOException {
            if (file != null) return file.read(b, off, len);
            in.get(b, off, len);
            return len;
        }

        void write(byte[] b) throws IOException {
            if (file != null) file.write(b);
            else for (ByteBuffer buf = ByteBuffer.wrap(b); buf.hasRemaining(); ) socket.write(buf);
        }

        void close() throws IOException {
            if (file != null) file.close();
            else socket.close();
        }
    }

    private static String pipePath(int index) {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Windows uses the named-pipe namespace. Elsewhere the base directory is XDG_RUNTIME_DIR,
        // then TMPDIR, then /tmp.
        if (os.contains("win")) {
            return "\\\\.\\pipe\\discord-ipc-" + index;
        }
        String tmp = System.getenv("XDG_RUNTIME_DIR");
        if (tmp == null) tmp = System.getenv("TMPDIR");
        if (tmp == null) tmp = "/tmp";
        return tmp + "/discord-ipc-" + index;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
