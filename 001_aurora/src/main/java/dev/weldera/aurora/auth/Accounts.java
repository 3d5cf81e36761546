/*
 * Keeps the saved accounts in a list in memory, mirrors that list to a JSON file in the loader's
 * config directory, and swaps the identity in use on the client without a restart. load() fills
 * the list from disk, going through SecretStore when the file records an "enc" scheme. put and
 * remove edit the list under the class lock and then call save(), which rewrites the whole file,
 * encrypted whenever SecretStore offers a scheme. apply() builds a class_320 from a signed-in
 * account, installs it through mixin accessors and resets other state tied to the previous
 * identity. save() writes only what the list holds, so load() should run before any put or remove.
 */
package dev.weldera.aurora.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.mixins.ProfileKeysAccessor;
import dev.weldera.aurora.mixins.SessionAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_7853;

/** The accounts Aurora knows; switch by swapping the live session (no game restart). */
public final class Accounts {
    private Accounts() {}

    /** A saved account, with the last session token and its expiry time. */
    public record Saved(UUID uuid, String name, String refreshToken,
            String sessionToken, String xuid, long sessionExpiry) {
        /**
         * Used for accounts known only by a refresh token: empty session and xuid with expiry 0,
         * so sessionUsable() is false until the next put(MsAuth.Account).
         */
        public Saved(UUID uuid, String name, String refreshToken) {
            this(uuid, name, refreshToken, "", "", 0L);
        }

        /** True while the stored session can be used without a new sign in. */
        public boolean sessionUsable() {
            // The 60 000 ms margin retires a token one minute before its recorded expiry. For
            // example, with expiry E and a clock reading of E minus 30 000, the check fails. An
            // expiry of 0 always fails.
            return sessionToken != null && !sessionToken.isEmpty()
                    && System.currentTimeMillis() < sessionExpiry - 60_000;
        }
    }

    /**
     * Pretty printing applies both to the inner JSON that gets encrypted and to the root object
     * written to disk.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("aurora_accounts.json");
    /**
     * Guarded by the class lock: every method that reads or changes it is synchronized, and save()
     * is reached only from those methods.
     */
    private static final List<Saved> ACCOUNTS = new ArrayList<>();

    /**
     * Returns a copy, so callers can iterate while other threads put or remove entries.
     */
    public static synchronized List<Saved> all() { return List.copyOf(ACCOUNTS); }

    public static String status() { return status; }

    /**
     * Null is stored as "", so status() never returns null.
     */
    public static void setStatus(String s) { status = s == null ? "" : s; }

    /**
     * Volatile, because apply writes it on the thread that runs mc.execute tasks while status()
     * may be read on another thread.
     */
    private static volatile String status = "";

    /**
     * Returns null instead of throwing when method_1548() yields null; otherwise returns that
     * object's method_44717() value.
     */
    public static UUID current() {
        class_310 mc = class_310.method_1551();
        return mc.method_1548() == null ? null : mc.method_1548().method_44717();
    }

    /**
     * Keeps one entry per UUID, and the new entry moves to the end of the list. Expiry is stamped
     * 20 hours ahead: signing in at time t gives t + 72 000 000, so with the one-minute margin
     * sessionUsable() holds until t + 71 940 000.
     */
    public static synchronized void put(MsAuth.Account account) {
        ACCOUNTS.removeIf(a -> a.uuid().equals(account.uuid()));
        ACCOUNTS.add(new Saved(account.uuid(), account.name(), account.refreshToken(),
                account.accessToken(), account.xuid(),
                System.currentTimeMillis() + 72_000_000L)); // 20 hours
        // Every change rewrites the entire file right away.
        save();
    }

    /** Caches {@code saved} verbatim, replacing any entry for the same UUID. */
    public static synchronized void put(Saved saved) {
        ACCOUNTS.removeIf(a -> a.uuid().equals(saved.uuid()));
        ACCOUNTS.add(saved);
        save();
    }

    /**
     * A UUID that is not in the list changes nothing, but the file is still rewritten.
     */
    public static synchronized void remove(UUID uuid) {
        ACCOUNTS.removeIf(a -> a.uuid().equals(uuid));
        save();
    }

    /**
     * The class_320 is built on the calling thread, and a null or empty xuid becomes
     * Optional.empty(). Everything else is queued with mc.execute, so apply returns before the
     * swap has happened, and status changes only once the task runs.
     */
    public static void apply(MsAuth.Account account) {
        class_310 mc = class_310.method_1551();
        class_320 session = new class_320(account.name(), account.uuid(), account.accessToken(),
                Optional.ofNullable(account.xuid()).filter(x -> !x.isEmpty()), Optional.empty());
        mc.execute(() -> {
            // Swap the session and rebuild chat-signing keys.
            ((SessionAccessor) (Object) mc).aurora$setSession(session);
            // Runs after setSession so the rebuilt services and keys come from the new class_320,
            // not the old one.
            rebuildIdentity(mc, session);
            // Drop state scoped to the previous identity so it can't bleed across.
            dev.weldera.aurora.cosmetics.CosmeticsSync.reset();
            dev.weldera.aurora.social.Social.clear();
            dev.weldera.aurora.social.Stories.clear();
            // Forgets SkinFetcher state for the incoming account's UUID.
            dev.weldera.aurora.util.SkinFetcher.forget(account.uuid());
            status = "Playing as " + account.name();
        });
    }

    /**
     * Creates a YggdrasilAuthenticationService from method_1487(), a user API service from the
     * class_320's method_1674() value, and a class_7853 via method_46532 using the field_1697
     * path. Any exception is logged and swallowed, so the session swap in apply stands even when
     * this part fails.
     */
    private static void rebuildIdentity(class_310 mc, class_320 session) {
        try {
            YggdrasilAuthenticationService auth =
                    new YggdrasilAuthenticationService(mc.method_1487());
            var api = auth.createUserApiService(session.method_1674());
            var keys = class_7853.method_46532(api, session, mc.field_1697.toPath());
            ProfileKeysAccessor acc = (ProfileKeysAccessor) (Object) mc;
            // Both setters run only after both objects were built, so a failure leaves the old
            // pair in place rather than a mismatched one.
            acc.aurora$setUserApiService(api);
            acc.aurora$setProfileKeys(keys);
        } catch (Exception e) {
            Aurora.LOG.warn("Switched account but could not rebuild chat signing keys", e);
        }
    }

    /**
     * Moves an unreadable store aside; if one was already set aside, that first copy
     * is kept and the current file is deleted.
     */
    private static void preserve() {
        Path aside = PATH.resolveSibling("aurora_accounts.unreadable.json");
        try {
            // In both branches PATH no longer exists afterwards, so the next save() writes a fresh
            // store instead of load() meeting the unreadable one again.
            if (Files.exists(aside)) Files.delete(PATH); else Files.move(PATH, aside);
            Aurora.LOG.warn("Saved accounts were protected by a key this machine cannot get back. "
                    + "Kept at {}, so sign in again or restore the keychain or Windows profile that wrote them.", aside);
        } catch (IOException e) {
            Aurora.LOG.warn("Could not set aside the unreadable accounts file", e);
        }
    }

    /**
     * Clearing first means any failure below leaves an empty list rather than stale entries. A
     * missing file or a root that is not an object also yields an empty list, and every error is
     * logged, never thrown.
     */
    public static synchronized void load() {
        ACCOUNTS.clear();
        try {
            if (!Files.exists(PATH)) return;
            String text = Files.readString(PATH, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            // Recorded before obj is replaced by the decrypted contents, because the migration
            // check at the end needs to know the original form.
            boolean plaintext = !obj.has("enc");
            if (obj.has("enc")) {
                // A protected file without "data" is handled like one that fails to decrypt and
                // goes to preserve().
                byte[] plain = obj.has("data")
                        ? SecretStore.unprotect(obj.get("enc").getAsString(),
                            Base64.getDecoder().decode(obj.get("data").getAsString()))
                        : null;
                if (plain == null) {
                    // Protected but not readable here: set it aside rather than lose the refresh tokens.
                    preserve();
                    return;
                }
                // The decrypted text has the same {"accounts": [...]} shape that save() builds
                // before encrypting.
                obj = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // A missing "accounts" key gives null and an empty list; a value that is not an array
            // throws, and the outer catch logs it.
            JsonArray arr = obj.getAsJsonArray("accounts");
            if (arr == null) return;
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                // An entry missing a field is skipped; it must not void the rest of the store.
                try {
                    // uuid, name and refresh are required; session, xuid and sessionExpiry default
                    // to "", "" and 0, so such entries load without a usable session.
                    ACCOUNTS.add(new Saved(UUID.fromString(o.get("uuid").getAsString()),
                            o.get("name").getAsString(), o.get("refresh").getAsString(),
                            o.has("session") ? o.get("session").getAsString() : "",
                            o.has("xuid") ? o.get("xuid").getAsString() : "",
                            o.has("sessionExpiry") ? o.get("sessionExpiry").getAsLong() : 0L));
                } catch (Exception entryError) { /* skip this entry only */ }
            }
            // Move a readable plaintext store behind this device's protection.
            if (plaintext && !ACCOUNTS.isEmpty() && SecretStore.scheme() != null) {
                Aurora.LOG.info("Moving saved accounts behind the OS key store");
                save();
            }
        } catch (Exception e) {
            Aurora.LOG.warn("Could not read saved accounts", e);
        }
    }

    /** Owner-only access (0600): the store and its staging file hold live session tokens. */
    private static void restrict(Path p) {
        try {
            java.nio.file.attribute.PosixFileAttributeView view =
                    Files.getFileAttributeView(p, java.nio.file.attribute.PosixFileAttributeView.class);
            if (view != null) {
                view.setPermissions(java.util.EnumSet.of(
                        java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                        java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
                return;
            }
            // Non-POSIX: drop group/world read and write on java.io.File.
            java.io.File f = p.toFile();
            // The order matters: clearing with ownerOnly false removes access for everyone, then
            // setting with ownerOnly true restores it for the owner alone. The reverse order would
            // leave the owner locked out.
            f.setReadable(false, false);
            f.setReadable(true, true);
            f.setWritable(false, false);
            f.setWritable(true, true);
        } catch (Exception e) {
            Aurora.LOG.debug("Could not restrict permissions on {}", p, e);
        }
    }

    /**
     * Not synchronized itself, so it relies on its synchronized callers for exclusive access to
     * ACCOUNTS. If a scheme exists but protect returns null, the plain inner object is written
     * instead.
     */
    private static void save() {
        try {
            JsonArray arr = new JsonArray();
            for (Saved a : ACCOUNTS) {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", a.uuid().toString());
                o.addProperty("name", a.name());
                // Null tokens and xuid are written as "", so that load()'s getAsString calls never
                // meet a JSON null.
                o.addProperty("refresh", a.refreshToken() == null ? "" : a.refreshToken());
                o.addProperty("session", a.sessionToken() == null ? "" : a.sessionToken());
                o.addProperty("xuid", a.xuid() == null ? "" : a.xuid());
                o.addProperty("sessionExpiry", a.sessionExpiry());
                arr.add(o);
            }
            JsonObject inner = new JsonObject();
            inner.add("accounts", arr);
            JsonObject root = inner;
            String scheme = SecretStore.scheme();
            if (scheme != null) {
                // The encrypted payload is the pretty-printed inner JSON text as UTF-8 bytes.
                byte[] blob = SecretStore.protect(GSON.toJson(inner).getBytes(StandardCharsets.UTF_8));
                if (blob != null) {
                    root = new JsonObject();
                    root.addProperty("enc", scheme);
                    root.addProperty("data", Base64.getEncoder().encodeToString(blob));
                }
            }
            Files.createDirectories(PATH.getParent());
            // Stage owner-only before writing: a crash cannot leave tokens readable.
            Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            // Clear a leftover from an earlier crash so createFile succeeds.
            Files.deleteIfExists(tmp);
            // createFile fails when the file already exists, which is why any leftover is deleted
            // first.
            Files.createFile(tmp);
            restrict(tmp);
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // If a crash hits during the write, only the .tmp file is damaged; the previous store
            // stays in place until this move replaces it.
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING);
            restrict(PATH);
        } catch (IOException e) {
            Aurora.LOG.warn("Could not save accounts", e);
        }
    }
}
