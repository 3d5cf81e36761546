package dev.weldera.aurora.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import dev.weldera.aurora.Aurora;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

public final class SkinFetcher {

    private SkinFetcher() {
    }

    public static CompletableFuture<Optional<class_8685>> fetch(String username) {
        return CompletableFuture
                .supplyAsync(() -> resolveProfile(username), class_156.method_55473())
                .thenCompose(profile -> {
                    if (profile == null) {
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    return class_310.method_1551().method_1582().method_52863(profile);
                })
                .exceptionally(e -> {
                    Aurora.LOG.warn("Skin fetch failed for '{}'", username, e);
                    return Optional.empty();
                });
    }

    // Skins looked up in the background, keyed by UUID; ASKED makes sure each UUID is looked up only once.
    private static final Map<UUID, class_8685> RESOLVED = new ConcurrentHashMap<>();
    private static final Set<UUID> ASKED = ConcurrentHashMap.newKeySet();

    public static void forget(UUID uuid) {
        if (uuid == null) {
            return;
        }
        RESOLVED.remove(uuid);
        ASKED.remove(uuid);
    }

    public static class_8685 skinFor(UUID uuid) {
        class_310 mc = class_310.method_1551();
        if (uuid == null) {
            return class_1068.method_62620();
        }
        // A loaded player carries their real skin, but only while they are in loading range.
        if (mc.field_1687 != null && mc.field_1687.method_18470(uuid) instanceof class_742 p) {
            return p.method_52814();
        }
        // The tab list holds the skin the server sent for each listed player.
        if (mc.method_1562() != null) {
            class_640 e = mc.method_1562().method_2871(uuid);
            if (e != null) {
                return e.method_52810();
            }
        }
        class_8685 cached = RESOLVED.get(uuid);
        if (cached != null) {
            return cached;
        }
        if (ASKED.add(uuid)) {
            // Our own account: look the skin up by username.
            if (mc.method_1548() != null && uuid.equals(mc.method_1548().method_44717())) {
                fetch(mc.method_1548().method_1676()).thenAccept(
                        opt -> opt.ifPresent(tex -> RESOLVED.put(uuid, tex)));
            } else {
                // Anyone else: look up the profile for this UUID and cache its skin.
                fetchProfileById(uuid).thenAccept(
                        opt -> opt.ifPresent(
                                profile -> skinOf(profile).thenAccept(
                                        tex -> tex.ifPresent(
                                                t -> RESOLVED.put(uuid, t)))));
            }
        }
        return class_1068.method_4648(uuid);
    }

    public static CompletableFuture<Optional<GameProfile>> fetchProfile(String username) {
        return CompletableFuture
                .supplyAsync(() -> Optional.ofNullable(resolveProfile(username)), class_156.method_55473())
                .exceptionally(e -> {
                    Aurora.LOG.warn("Profile lookup failed for '{}'", username, e);
                    return Optional.empty();
                });
    }

    public static CompletableFuture<Optional<GameProfile>> fetchProfileById(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var result = class_310.method_1551().method_73361().comp_837()
                        .fetchProfile(uuid, false);
                return java.util.Optional.ofNullable(result == null ? null : result.profile());
            } catch (Exception e) {
                return java.util.Optional.<GameProfile>empty();
            }
        }, class_156.method_55473());
    }

    public static CompletableFuture<Optional<class_8685>> skinOf(GameProfile profile) {
        if (profile == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return class_310.method_1551().method_1582().method_52863(profile)
                .exceptionally(e -> Optional.empty());
    }

    private static GameProfile resolveProfile(String username) {
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(NAME_TO_UUID + username).toURL().openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) {
                return null;
            }

            JsonObject obj;
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                obj = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String hex = obj.get("id").getAsString();
            UUID uuid = UUID.fromString(hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));

            ProfileResult result = class_310.method_1551().method_73361().comp_837().fetchProfile(uuid, false);
            return result != null ? result.profile() : null;
        } catch (Exception e) {
            Aurora.LOG.warn("Could not resolve profile for '{}'", username, e);
            return null;
        }
    }

    private static final String NAME_TO_UUID = "https://api.mojang.com/users/profiles/minecraft/";
}
