/*
 * Signs a Microsoft account in to Minecraft through a chain of blocking HTTPS calls. The Microsoft
 * access token comes from one of three paths: begin plus repeated tryComplete polls, refresh, or
 * an outside caller of finishFrom. finishFrom then trades that token for an Xbox Live token, then
 * an XSTS token, then a Minecraft token and profile, and builds an Account from them. Every
 * request goes through send, which turns any body into a JSON object, and Reply.ok decides success
 * by a 2xx status. Failures become AuthException messages taken from Microsoft's error fields,
 * Xbox XErr codes or the HTTP status.
 */
package dev.weldera.aurora.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

/**
 * Microsoft sign-in for Minecraft: a Microsoft token (device code, browser code or refresh) is
 * traded for Xbox Live, then XSTS, then a Minecraft token and profile. Every call blocks; run it
 * off the client thread.
 */
public final class MsAuth {
    private MsAuth() {}

    private static final String DEVICE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String XBL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC = "https://api.minecraftservices.com/";

    /**
     * One client serves every request. It sets only the 15 s connect limit; each request builder
     * adds its own 20 s overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    /** A signed-in Minecraft account. refreshToken and xuid may be null. */
    public record Account(UUID uuid, String name, String accessToken, String refreshToken, String xuid) {}

    /** A sign-in failure whose message is shown to the user as it is. */
    public static final class AuthException extends Exception {
        public AuthException(String message) {
            super(message);
        }
    }

    /** A pending device-code sign-in. */
    public static final class DeviceCode {
        private final String deviceCode, userCode, signInUrl;
        private final long expiresAt;
        // Raised when Microsoft asks to poll more slowly; polls run one at a time on workers.
        private volatile int interval;

        /**
         * Only begin builds one, so expiresAt is always a wall-clock millisecond deadline.
         */
        private DeviceCode(String deviceCode, String userCode, String signInUrl, int interval, long expiresAt) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.signInUrl = signInUrl;
            this.interval = interval;
            this.expiresAt = expiresAt;
        }

        public String userCode() { return userCode; }

        public String signInUrl() { return signInUrl; }

        /** Seconds between polls. */
        public int interval() { return interval; }

        /**
         * The comparison is inclusive: at exactly expiresAt the code counts as expired.
         */
        public boolean expired() { return System.currentTimeMillis() >= expiresAt; }
    }

    /** Asks Microsoft for a device code the user enters in the browser. */
    public static DeviceCode begin() throws Exception {
        JsonObject r = postFormChecked(DEVICE_URL, form("client_id", clientId(), "scope", BrowserAuth.SCOPE));
        // Microsoft's defaults are used when the reply omits these fields. For example, expires_in
        // 900 sets the deadline to now + 900 000 ms.
        int interval = r.has("interval") ? r.get("interval").getAsInt() : 5;
        long life = r.has("expires_in") ? r.get("expires_in").getAsLong() : 900;
        return new DeviceCode(r.get("device_code").getAsString(), r.get("user_code").getAsString(),
                r.get("verification_uri").getAsString(), interval,
                System.currentTimeMillis() + life * 1000L);
    }

    /** One poll: empty while the user has not approved yet; the account once they have. */
    public static Optional<Account> tryComplete(DeviceCode code) throws Exception {
        Reply r = post(BrowserAuth.TOKEN_URL, form(
                "client_id", clientId(),
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                "device_code", code.deviceCode));
        // A 2xx reply must carry access_token. A missing refresh_token passes null on, so the
        // Account's refreshToken is null.
        if (r.ok()) return Optional.of(finishFrom(r.json.get("access_token").getAsString(),
                r.json.has("refresh_token") ? r.json.get("refresh_token").getAsString() : null));
        // str returns "" when there is no error field, and that falls to default, which builds the
        // message from msError.
        switch (str(r.json, "error")) {
            case "authorization_pending": return Optional.empty();
            case "slow_down":
                // Each slow_down adds 5 seconds, so 5 becomes 10 and then 15. interval() reports
                // the longer wait from then on.
                code.interval += 5;
                return Optional.empty();
            case "expired_token": throw new AuthException("That code expired.");
            case "authorization_declined": throw new AuthException("Sign-in was declined.");
            default: throw new AuthException(msError(r));
        }
    }

    /** Signs in again with a saved refresh token. */
    public static Account refresh(String refreshToken) throws Exception {
        // A non-2xx reply throws AuthException here, so a stale refresh token never reaches
        // finishFrom.
        JsonObject r = postFormChecked(BrowserAuth.TOKEN_URL, form(
                "client_id", clientId(),
                "grant_type", "refresh_token",
                "refresh_token", refreshToken,
                "scope", BrowserAuth.SCOPE));
        // Microsoft may hand back a new refresh token; otherwise the old one stays valid.
        return finishFrom(r.get("access_token").getAsString(),
                r.has("refresh_token") ? r.get("refresh_token").getAsString() : refreshToken);
    }

    /** URL-encodes key, value pairs into a form body. */
    public static String form(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        // Values are read in pairs, and a trailing key without a value is dropped: ("a","b","c")
        // gives "a=b". Both sides are UTF-8 form-encoded, so a space becomes '+'.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Posts a form to a Microsoft endpoint; an error reply becomes an AuthException. */
    public static JsonObject postFormChecked(String url, String form) throws Exception {
        Reply r = post(url, form);
        if (!r.ok()) throw new AuthException(msError(r));
        return r.json;
    }

    /** Microsoft access token → Xbox Live → XSTS → Minecraft token and profile. */
    public static Account finishFrom(String msAccessToken, String refreshToken) throws Exception {
        JsonObject xblBody = new JsonObject();
        JsonObject props = new JsonObject();
        props.addProperty("AuthMethod", "RPS");
        props.addProperty("SiteName", "user.auth.xboxlive.com");
        // Xbox Live takes the Microsoft access token as an RPS ticket with the "d=" prefix in
        // front of it.
        props.addProperty("RpsTicket", "d=" + msAccessToken);
        xblBody.add("Properties", props);
        xblBody.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xblBody.addProperty("TokenType", "JWT");
        // xbox returns only on 2xx; otherwise it throws with a player-facing message.
        JsonObject xbl = xbox(XBL, xblBody);

        JsonObject xstsBody = new JsonObject();
        props = new JsonObject();
        props.addProperty("SandboxId", "RETAIL");
        JsonArray tokens = new JsonArray();
        // XSTS authorizes the Xbox Live user token for the Minecraft services relying party, in
        // the retail sandbox.
        tokens.add(xbl.get("Token").getAsString());
        props.add("UserTokens", tokens);
        xstsBody.add("Properties", props);
        xstsBody.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        xstsBody.addProperty("TokenType", "JWT");
        JsonObject xsts = xbox(XSTS, xstsBody);
        // The user hash comes from the first xui claim. It is needed for the identityToken, which
        // has the form "XBL3.0 x=<uhs>;<XSTS token>".
        String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        JsonObject login = new JsonObject();
        login.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString());
        Reply mc = send(json(MC + "authentication/login_with_xbox", login).build());
        if (!mc.ok()) throw new AuthException("Minecraft sign-in failed (HTTP " + mc.status + ").");
        String token = mc.json.get("access_token").getAsString();

        Reply profile = send(HttpRequest.newBuilder(URI.create(MC + "minecraft/profile"))
                .header("Authorization", "Bearer " + token).timeout(Duration.ofSeconds(20)).GET().build());
        // 404 is checked before ok(), so an account without the game gets its own message rather
        // than the generic HTTP one.
        if (profile.status == 404) throw new AuthException("This account does not own Minecraft: Java Edition.");
        if (!profile.ok()) throw new AuthException("Could not load the Minecraft profile (HTTP " + profile.status + ").");
        String id = profile.json.get("id").getAsString();
        // The profile id comes back as 32 characters without dashes. The regex regroups them
        // 8-4-4-4-12 so UUID.fromString can parse them. An id that already has dashes has no
        // 32-character run, so it is left unchanged.
        UUID uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        // xuid may be null when the token's payload lacks it or cannot be decoded.
        return new Account(uuid, profile.json.get("name").getAsString(), token, refreshToken, xuidOf(token));
    }

    private static String clientId() throws AuthException {
        String id = BrowserAuth.clientId();
        // A blank client id fails before any request is sent.
        if (id.isBlank()) throw new AuthException("Microsoft sign-in is not set up.");
        return id;
    }

    private static JsonObject xbox(String url, JsonObject body) throws Exception {
        Reply r = send(json(url, body).header("x-xbl-contract-version", "1").build());
        if (r.ok()) return r.json;
        // XErr codes Xbox Live answers with when the account cannot play.
        long err = r.json.has("XErr") ? r.json.get("XErr").getAsLong() : 0;
        throw new AuthException(switch ((int) (err - 2148916000L)) {
            case 233 -> "This Microsoft account has no Xbox profile yet. Create one at xbox.com.";
            case 235 -> "Xbox Live is not available in your country.";
            case 236, 237 -> "This account needs adult verification on xbox.com.";
            case 238 -> "Child account: an adult must add it to a Microsoft family.";
            default -> "Xbox Live sign-in failed (HTTP " + r.status + ").";
        });
    }

    /** The Minecraft token is a JWT whose payload carries the xuid; null when it does not. */
    private static String xuidOf(String token) {
        try {
            // The payload is the second dot-separated segment, in base64url. A missing segment,
            // bad encoding or non-object JSON all throw RuntimeException and give null.
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
            return claims.has("xuid") ? claims.get("xuid").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private record Reply(int status, JsonObject json) {
        /**
         * Any status from 200 to 299 counts as success.
         */
        boolean ok() { return status / 100 == 2; }
    }

    private static Reply post(String url, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(20))
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }

    /**
     * This returns the builder rather than a request, so xbox can add its contract-version header
     * before building.
     */
    private static HttpRequest.Builder json(String url, JsonObject body) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    private static Reply send(HttpRequest request) throws Exception {
        // Transport failures such as IOException or an interrupt propagate to the caller. Only
        // body parsing is guarded below.
        HttpResponse<String> res = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        JsonObject json;
        try {
            // A JSON array or primitive body also throws here, from getAsJsonObject, and becomes
            // an empty object.
            json = JsonParser.parseString(res.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            // Error replies may have an empty or non-JSON body.
            json = new JsonObject();
        }
        return new Reply(res.statusCode(), json);
    }

    /** First line of Microsoft's error description, else its error code. */
    private static String msError(Reply r) {
        // Microsoft's description is preferred over its bare error code. When both are absent, the
        // HTTP status stands in.
        String text = str(r.json, "error_description");
        if (text.isEmpty()) text = str(r.json, "error");
        if (text.isEmpty()) return "Microsoft sign-in failed (HTTP " + r.status + ").";
        // Only the first line is kept, trimmed, then passed through BrowserAuth.trim.
        return BrowserAuth.trim(text.lines().findFirst().orElse(text).trim());
    }

    private static String str(JsonObject o, String key) {
        // A missing key or a non-primitive value, such as an object, array or JSON null, reads as
        // "".
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
