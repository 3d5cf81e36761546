// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Looks profiles up on the session server over HTTP. */
public class MinecraftSessionService {
    private static final String PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";

    private final HttpClient http;

    public MinecraftSessionService(Proxy proxy) {
        HttpClient.Builder b = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
        // Only an HTTP proxy with a socket address is applied, and any other proxy type is ignored
        // so requests go direct, unlike authlib, which opens its connections through the given
        // Proxy whatever its type.
        if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress a) {
            b.proxy(ProxySelector.of(a));
        }
        this.http = b.build();
    }

    /** The profile with its properties, or null when the server does not know it or cannot be reached. */
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        try {
            String id = profileId.toString().replace("-", "");
            String query = requireSecure ? "?unsigned=false" : "";
            HttpRequest req = HttpRequest.newBuilder(URI.create(PROFILE_URL + id + query))
                    .timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200 || res.body().isBlank()) return null;
            return new ProfileResult(parse(JsonParser.parseString(res.body()).getAsJsonObject()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static GameProfile parse(JsonObject o) {
        String hex = o.get("id").getAsString();
        UUID id = UUID.fromString(hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        List<Property> props = new ArrayList<>();
        if (o.has("properties")) {
            for (JsonElement e : o.getAsJsonArray("properties")) {
                JsonObject p = e.getAsJsonObject();
                props.add(new Property(p.get("name").getAsString(), p.get("value").getAsString(),
                        p.has("signature") ? p.get("signature").getAsString() : null));
            }
        }
        return new GameProfile(id, o.get("name").getAsString(), props);
    }
}
