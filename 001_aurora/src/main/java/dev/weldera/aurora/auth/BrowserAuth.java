/*
 * Runs a Microsoft OAuth authorization-code sign-in with PKCE. It starts a loopback HTTP server on
 * a free port, opens the authorize page in the browser, and waits for the redirect that carries a
 * code or an error. The code and the verifier are then exchanged at the token endpoint through
 * MsAuth.postFormChecked, and MsAuth.finishFrom turns the resulting access and refresh tokens into
 * an account. clientId() reads its value from the config directory once and caches it for the rest
 * of the run.
 */
package dev.weldera.aurora.auth;

import dev.weldera.aurora.Aurora;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_156;

/** Signs in by opening the Microsoft sign-in page in the user's browser. */
public final class BrowserAuth {
    private BrowserAuth() {}

    private static final String BAKED = "00000000-0000-0000-0000-000000000000";
    private static final String FILE = "aurora_azure.txt";

    /**
     * Null until clientId() first runs; after that it is never reset, so edits to the file take
     * effect on the next run.
     */
    private static String clientId;

    /**
     * Client id: the first non-empty, non-comment line of the config file, else the built-in one.
     * {@code ""} means browser sign-in is not configured.
     */
    public static synchronized String clientId() {
        if (clientId != null) return clientId;
        clientId = BAKED;
        try {
            java.nio.file.Path path = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getConfigDir().resolve(FILE);
            if (java.nio.file.Files.isRegularFile(path)) {
                for (String line : java.nio.file.Files.readAllLines(path, java.nio.charset.StandardCharsets.UTF_8)) {
                    String id = line.trim();
                    if (!id.isEmpty() && !id.startsWith("#")) { clientId = id; break; }
                }
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Could not read {}", FILE, e);
        }
        return clientId;
    }

    public static boolean configured() {
        return !clientId().isBlank();
    }

    private static final String AUTH_URL =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize";
    static final String TOKEN_URL =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    static final String SCOPE = "XboxLive.signin offline_access";
    private static final long TIMEOUT_SECONDS = 300;

    /** Blocking Microsoft sign-in through a browser window; call off-thread. */
    public static MsAuth.Account signIn(java.util.function.Consumer<String> status) throws Exception {
        String id = clientId();
        if (id.isBlank()) throw new MsAuth.AuthException("Browser sign-in is not set up.");

        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer
                .create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        // The browser is sent back to this loopback server.
        String redirect = "http://localhost:" + port;
        // With capacity 1, offer drops any later result while one is waiting, so the first
        // matching callback decides the outcome.
        java.util.concurrent.ArrayBlockingQueue<String> result =
                new java.util.concurrent.ArrayBlockingQueue<>(1);
        // Each value is 32 random bytes in unpadded base64url, which makes 43 characters.
        String state = random();
        String verifier = random();

        // Every request gets a page, but only one carrying our state with a code or an error ends the wait.
        // Errors are queued with a leading "!" to tell them apart from codes.
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // A request without the matching state, such as a stray page fetch, still gets the
            // failure page but leaves the wait running.
            boolean ours = state.equals(param(query, "state"));
            String code = ours ? param(query, "code") : null;
            String error = ours ? param(query, "error_description") : null;
            // The readable error_description is preferred, and the bare error code is used only
            // when there is no description.
            if (ours && error == null) error = param(query, "error");
            byte[] page = page(code != null).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (var out = exchange.getResponseBody()) { out.write(page); }
            if (code != null) result.offer(code);
            else if (error != null) result.offer("!" + error);
        });
        // A null executor makes the server handle requests on its own default thread.
        server.setExecutor(null);
        server.start();
        try {
            // The challenge is unpadded base64url of the SHA-256 of the verifier's ASCII bytes,
            // which is what code_challenge_method=S256 declares.
            String challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                    java.security.MessageDigest.getInstance("SHA-256")
                            .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            String url = AUTH_URL + "?client_id=" + enc(id)
                    + "&response_type=code&redirect_uri=" + enc(redirect)
                    + "&scope=" + enc(SCOPE) + "&prompt=select_account"
                    + "&state=" + enc(state)
                    + "&code_challenge=" + enc(challenge) + "&code_challenge_method=S256";
            status.accept("Sign in in your browser…");
            class_156.method_668().method_673(java.net.URI.create(url));

            // Returns null after TIMEOUT_SECONDS (five minutes) with no usable redirect.
            String answer = result.poll(TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
            if (answer == null) throw new MsAuth.AuthException("Sign-in timed out.");
            if (answer.startsWith("!")) throw new MsAuth.AuthException(trim(answer.substring(1)));

            status.accept("Signing in…");
            var token = MsAuth.postFormChecked(TOKEN_URL, MsAuth.form(
                    "client_id", id,
                    "grant_type", "authorization_code",
                    "code", answer,
                    "redirect_uri", redirect,
                    "code_verifier", verifier,
                    "scope", SCOPE));
            // The token response may lack refresh_token, in which case null is passed on.
            return MsAuth.finishFrom(token.get("access_token").getAsString(),
                    token.has("refresh_token") ? token.get("refresh_token").getAsString() : null);
        } finally {
            // Runs on success, timeout and every exception alike, so the port is always released.
            server.stop(0);
        }
    }

    /**
     * Returns the URL-decoded value of the first pair whose key matches. Pairs without "=" or with
     * an empty key are ignored. For example, "state=a%20b&code=x" with key "state" gives "a b".
     */
    private static String param(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Keeps the text before the first newline (unless the text starts with one), then caps it at
     * 90 characters plus an ellipsis: a 100-character line becomes its first 90 characters
     * followed by "…".
     */
    static String trim(String s) {
        int nl = s.indexOf('\n');
        if (nl > 0) s = s.substring(0, nl);
        return s.length() > 90 ? s.substring(0, 90) + "…" : s;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String random() {
        byte[] b = new byte[32];
        new java.security.SecureRandom().nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Only fixed text goes into the page; nothing from the request is inserted into the HTML.
     */
    private static String page(boolean ok) {
        String title = ok ? "Signed in" : "Sign-in failed";
        String body = ok ? "You can close this tab and go back to Minecraft."
                : "Go back to Minecraft and try again.";
        return "<!doctype html><meta charset=utf-8><title>Aurora</title>"
                + "<body style=\"margin:0;display:grid;place-items:center;height:100vh;"
                + "background:#0a0c14;color:#e8e6f0;font:16px system-ui,sans-serif\">"
                + "<div style=\"text-align:center\"><h1 style=\"font-weight:600;margin:0 0 8px\">"
                + title + "</h1><p style=\"opacity:.6;margin:0\">" + body + "</p></div>";
    }
}
