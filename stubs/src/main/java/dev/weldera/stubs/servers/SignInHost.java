// Stand-in for the Microsoft, Xbox Live and Minecraft sign-in servers: a plain sign-in, no real auth.
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * One handler for login.microsoftonline.com, user.auth.xboxlive.com, xsts.auth.xboxlive.com and
 * api.minecraftservices.com, so a token made by one host is known to the next. Each approval
 * signs in the account named by the login_hint parameter, else a new one ("Player1", "Player2",
 * ...); a name keeps its random UUID for the server's life. Tokens are random and kept in
 * memory, so a restart forgets them. Refusals: an approval carrying "deny" is declined, and an
 * unknown code or refresh token gets invalid_grant.
 */
final class SignInHost implements HttpHandler {
    private static final String MS = "login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final long DEVICE_LIFE_MS = 900_000;

    private record Account(String name, UUID uuid, String xuid, String uhs) {}

    /**
     * A browser code: it must come back with the redirect address it was given for, and with the
     * verifier whose S256 hash was given as code_challenge, when one was.
     */
    private record Grant(Account account, String redirect, String challenge) {}

    /** A device-code sign-in: the account is set when the user approves, declined when they refuse. */
    private static final class Device {
        final String userCode;
        final long expiresAt = System.currentTimeMillis() + DEVICE_LIFE_MS;
        volatile Account account;
        volatile boolean declined;

        Device(String userCode) { this.userCode = userCode; }
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger count = new AtomicInteger();
    private final Map<String, Account> byName = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> byUserCode = new ConcurrentHashMap<>();
    // One map per kind of token, so a token is only good where its kind is asked for.
    private final Map<String, Account> msTokens = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Account> xblTokens = new ConcurrentHashMap<>();
    private final Map<String, Account> xstsTokens = new ConcurrentHashMap<>();
    private final Map<String, Account> mcTokens = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String post = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
        switch ((post == null ? "GET " : "POST ") + host + ex.getRequestURI().getPath()) {
            case "GET " + MS + "authorize" -> authorize(ex, query);
            case "GET " + MS + "devicelogin" -> deviceLogin(ex, query);
            case "POST " + MS + "devicecode" -> deviceCode(ex, params(post));
            case "POST " + MS + "token" -> token(ex, params(post));
            case "POST user.auth.xboxlive.com/user/authenticate" -> xbox(ex, post, false);
            case "POST xsts.auth.xboxlive.com/xsts/authorize" -> xbox(ex, post, true);
            case "POST api.minecraftservices.com/authentication/login_with_xbox" -> minecraftLogin(ex, post);
            case "GET api.minecraftservices.com/minecraft/profile" -> profile(ex);
            default -> LocalServers.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The browser's sign-in page: approves at once and sends the browser back with a code. */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.getOrDefault("client_id", "").isBlank()) {
            page(ex, 400, "Sign-in failed", "The request names no client_id or redirect_uri.");
            return;
        }
        String answer;
        if (!"code".equals(q.get("response_type"))) {
            answer = "error=unsupported_response_type&error_description=" + enc("Only response_type=code is served.");
        } else if (q.containsKey("deny")) {
            answer = "error=access_denied&error_description=" + enc("The user declined to sign in.");
        } else {
            String code = token();
            codes.put(code, new Grant(account(q.get("login_hint")), redirect, q.get("code_challenge")));
            answer = "code=" + code;
        }
        // The state comes back unchanged with every answer.
        if (q.containsKey("state")) answer += "&state=" + enc(q.get("state"));
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        LocalServers.send(ex, 302, "text/plain", new byte[0]);
    }

    private void deviceCode(HttpExchange ex, Map<String, String> form) throws IOException {
        if (form.getOrDefault("client_id", "").isBlank()) {
            error(ex, "invalid_request", "The request names no client_id.");
            return;
        }
        Device device = new Device(userCode());
        String deviceCode = token();
        devices.put(deviceCode, device);
        byUserCode.put(device.userCode, device);
        JsonObject r = new JsonObject();
        r.addProperty("device_code", deviceCode);
        r.addProperty("user_code", device.userCode);
        // The code rides in the address, so a browser that only follows it can approve it.
        r.addProperty("verification_uri", "https://" + MS + "devicelogin?user_code=" + device.userCode);
        r.addProperty("expires_in", DEVICE_LIFE_MS / 1000);
        r.addProperty("interval", 5);
        json(ex, 200, r);
    }

    /** The page a device code is entered on: opening it approves the code (or declines, with "deny"). */
    private void deviceLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        Device device = byUserCode.get(q.getOrDefault("user_code", "").toUpperCase(Locale.ROOT));
        if (device == null || System.currentTimeMillis() >= device.expiresAt) {
            page(ex, 404, "Sign-in failed", "That code is not known or has expired.");
        } else if (device.account != null || device.declined) {
            page(ex, 409, "Sign-in failed", "That code was already used.");
        } else if (q.containsKey("deny")) {
            device.declined = true;
            page(ex, 200, "Declined", "You declined the sign-in.");
        } else {
            device.account = account(q.get("login_hint"));
            page(ex, 200, "Signed in", "Signed in as " + device.account.name() + ". You can go back to the game.");
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        if (form.getOrDefault("client_id", "").isBlank()) {
            error(ex, "invalid_request", "The request names no client_id.");
            return;
        }
        Account account;
        switch (form.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                Grant grant = codes.remove(form.getOrDefault("code", ""));
                if (grant == null || !grant.redirect().equals(form.get("redirect_uri"))
                        || grant.challenge() != null && !grant.challenge().equals(s256(form.get("code_verifier")))) {
                    error(ex, "invalid_grant", "The code is unknown, already used, or was given for another redirect_uri or code_challenge.");
                    return;
                }
                account = grant.account();
            }
            case "refresh_token" -> {
                account = refreshTokens.get(form.getOrDefault("refresh_token", ""));
                if (account == null) {
                    error(ex, "invalid_grant", "The refresh token is unknown or has expired. Sign in again.");
                    return;
                }
            }
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                Device device = devices.get(form.getOrDefault("device_code", ""));
                String refusal = device == null ? "invalid_grant"
                        : System.currentTimeMillis() >= device.expiresAt ? "expired_token"
                        : device.declined ? "authorization_declined"
                        : device.account == null ? "authorization_pending" : null;
                if (refusal != null) {
                    error(ex, refusal, device == null ? "The device code is not known." : "");
                    return;
                }
                devices.values().remove(device);
                account = device.account;
            }
            default -> {
                error(ex, "unsupported_grant_type", "This grant_type is not served.");
                return;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("token_type", "Bearer");
        r.addProperty("scope", form.getOrDefault("scope", ""));
        r.addProperty("expires_in", 3600);
        r.addProperty("access_token", issue(msTokens, account));
        r.addProperty("refresh_token", issue(refreshTokens, account));
        json(ex, 200, r);
    }

    /** Xbox Live user token (from the Microsoft token) or XSTS token (from the user token). */
    private void xbox(HttpExchange ex, String body, boolean xsts) throws IOException {
        Account account = null;
        try {
            JsonObject props = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("Properties");
            account = xsts ? xblTokens.get(props.getAsJsonArray("UserTokens").get(0).getAsString())
                    : msTokens.get(props.get("RpsTicket").getAsString().replaceFirst("^d=", ""));
        } catch (RuntimeException malformed) {
            // Left null: answered as unauthorised below.
        }
        if (account == null) {
            LocalServers.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        JsonObject claim = new JsonObject();
        claim.addProperty("uhs", account.uhs());
        JsonArray xui = new JsonArray();
        xui.add(claim);
        JsonObject claims = new JsonObject();
        claims.add("xui", xui);
        JsonObject r = new JsonObject();
        r.addProperty("Token", issue(xsts ? xstsTokens : xblTokens, account));
        r.add("DisplayClaims", claims);
        json(ex, 200, r);
    }

    private void minecraftLogin(HttpExchange ex, String body) throws IOException {
        Account account = null;
        try {
            // "XBL3.0 x=<uhs>;<xsts token>"
            String identity = JsonParser.parseString(body).getAsJsonObject().get("identityToken").getAsString();
            int semi = identity.indexOf(';');
            Account a = xstsTokens.get(identity.substring(semi + 1));
            if (a != null && identity.substring(0, semi).equals("XBL3.0 x=" + a.uhs())) account = a;
        } catch (RuntimeException malformed) {
            // Left null: answered as unauthorised below.
        }
        if (account == null) {
            LocalServers.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        // Shaped as a JWT whose payload carries the xuid, as the game reads it; the signature is random.
        String payload = "{\"xuid\":\"" + account.xuid() + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 86400) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String jwt = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + token();
        mcTokens.put(jwt, account);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", jwt);
        r.addProperty("token_type", "Bearer");
        r.addProperty("expires_in", 86400);
        json(ex, 200, r);
    }

    private void profile(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Account account = auth.startsWith("Bearer ") ? mcTokens.get(auth.substring(7)) : null;
        if (account == null) {
            LocalServers.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", account.uuid().toString().replace("-", ""));
        r.addProperty("name", account.name());
        r.add("skins", new JsonArray());
        r.add("capes", new JsonArray());
        json(ex, 200, r);
    }

    /** The account under this name, made on first use; no name means a new numbered one. */
    private Account account(String hint) {
        String name = hint == null || hint.isBlank() ? "Player" + count.incrementAndGet() : hint.trim();
        return byName.computeIfAbsent(name, n -> new Account(n, UUID.randomUUID(),
                String.valueOf(2_000_000_000_000_000L + Math.floorMod(random.nextLong(), 1_000_000_000_000_000L)),
                Long.toUnsignedString(random.nextLong())));
    }

    private String issue(Map<String, Account> kind, Account account) {
        String t = token();
        kind.put(t, account);
        return t;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Eight letters without look-alikes, as a person would type them. */
    private String userCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        return sb.toString();
    }

    /** Microsoft's error reply: a 400 with error and error_description. */
    private static void error(HttpExchange ex, String error, String description) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        if (!description.isEmpty()) r.addProperty("error_description", description);
        json(ex, 400, r);
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        LocalServers.send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex, int status, String title, String text) throws IOException {
        String html = "<!doctype html><meta charset=utf-8><title>" + title + "</title><h1>" + title + "</h1><p>" + text;
        LocalServers.send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!key.isEmpty()) out.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The S256 code challenge of a verifier: its SHA-256, base64url without padding. */
    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(java.security.MessageDigest
                    .getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
