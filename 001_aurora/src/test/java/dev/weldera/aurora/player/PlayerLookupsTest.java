/*
 * Tests player lookups (skins, past names, 3D busts, tiers and the TierTagger tag, and Anti Alt's
 * name and skin spoofing) against replies registered per host before each lookup runs. The
 * @BeforeAll step seeds the Mojang-style name and session-profile replies for Steve, and each test
 * adds the replies it needs with put. Results arrive asynchronously, so each check first sees
 * null, PENDING or loading and then waits with await. NameHistory, PlayerRender and Tiers are
 * static, so their caches and the chosen tier source carry over from one test to the next.
 */
package dev.weldera.aurora.player;

import static dev.weldera.aurora.OutsideHosts.await;
import static dev.weldera.aurora.OutsideHosts.hex;
import static dev.weldera.aurora.OutsideHosts.put;
import static dev.weldera.aurora.OutsideHosts.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.OutsideHosts;
import dev.weldera.aurora.mixins.SessionAccessor;
import dev.weldera.aurora.module.modules.AntiAltModule;
import dev.weldera.aurora.module.modules.TierTaggerModule;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;
import dev.weldera.aurora.util.SkinFetcher;

import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1011;
import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;

/** Skins and names, tiers and TierTagger's tag, Anti Alt, against the data hosts under their own names. */
class PlayerLookupsTest {
    /**
     * Fixed ids built by the uuid helper; replies are keyed by either the dashed toString form or
     * the hex form, depending on the host.
     */
    static final UUID STEVE = uuid("Steve"), ALEX = uuid("Alex"), NOBODY = uuid("Nobody");
    /**
     * Only has to be found again in the decoded textures property, which shows the profile's
     * property value is passed through unchanged.
     */
    static final String SKIN = "https://textures.minecraft.net/texture/5734e1";

    @BeforeAll
    static void start() throws Exception {
        // Each put key is a host followed by the request path and a type suffix, so the replies
        // below answer the requests the code under test makes to those hosts.
        OutsideHosts.start(PlayerLookupsTest.class);
        // Names are stored in lower case: the data host falls back to it, as Mojang's lookup ignores case.
        put("api.mojang.com/users/profiles/minecraft/steve.json", "{\"id\":\"" + hex(STEVE) + "\",\"name\":\"Steve\"}");
        // The session profile carries its textures as base64 JSON, which the first test decodes to
        // find SKIN.
        String textures = Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + SKIN + "\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        // Keyed by the hex id that the name lookup returned, so fetchProfile has to chain the two
        // requests to reach the textures.
        put("sessionserver.mojang.com/session/minecraft/profile/" + hex(STEVE) + ".json", "{\"id\":\"" + hex(STEVE)
                + "\",\"name\":\"Steve\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + textures + "\"}]}");
    }

    @AfterAll
    static void stop() {
        OutsideHosts.stop();
    }

    /**
     * A name lookup leads to a profile and a skin, a uuid leads to name history from one of two
     * hosts, and a bust image is decoded into a registered texture.
     */
    @Test
    void skinsNamesAndBustsComeFromTheirHosts() throws Exception {
        // A name resolves to its session profile, with the textures, and on to a skin.
        GameProfile profile = SkinFetcher.fetchProfile("steve").get().orElseThrow();
        assertEquals(STEVE, profile.id());
        assertEquals("Steve", profile.name());
        assertTrue(new String(Base64.getDecoder().decode(profile.properties().get(0).value()), StandardCharsets.UTF_8).contains(SKIN));
        assertTrue(SkinFetcher.fetch("Steve").get().isPresent());

        // Past names: crafty.gg, hidden and same-day repeats left out; under two names, ashcon.app's list.
        put("api.crafty.gg/api/v2/players/" + STEVE + ".json", "{\"data\":{\"usernames\":["
                + "{\"username\":\"Steve\",\"changed_at\":\"2023-05-01T12:00:00Z\"},"
                + "{\"username\":\"Steve\",\"changed_at\":\"2023-05-01T10:00:00Z\"},"
                + "{\"username\":\"Secret\",\"hidden\":true},{\"username\":\"Stevie\",\"changed_at\":\"2020-01-01T00:00:00Z\"}]}}");
        put("api.crafty.gg/api/v2/players/" + ALEX + ".json", "{\"data\":{\"usernames\":[{\"username\":\"Alex\"}]}}");
        put("api.ashcon.app/mojang/v2/user/" + ALEX + ".json", "{\"username_history\":["
                + "{\"username\":\"Alex0\"},{\"username\":\"Alex\",\"changed_at\":\"2022-02-02T00:00:00.000Z\"}]}");
        // The first get only starts the fetch and answers null; the get for ALEX starts a second
        // fetch so both can run while await polls.
        assertNull(NameHistory.get(STEVE));
        NameHistory.get(ALEX);
        await(() -> NameHistory.get(STEVE) != null && NameHistory.get(ALEX) != null);
        // Hidden Secret is dropped, and of the two Steve entries on 2023-05-01 only the later one
        // (12:00) is kept. Only the first entry carries true.
        assertEquals(List.of(new NameHistory.Entry("Steve", "2023-05-01T12:00:00Z", true),
                new NameHistory.Entry("Stevie", "2020-01-01T00:00:00Z", false)), NameHistory.get(STEVE));
        assertEquals("crafty.gg", NameHistory.sourceFor(STEVE));
        // crafty.gg lists a single name for Alex, so ashcon.app's list is used instead, newest
        // first: Alex (2022-02-02), then Alex0 with no date.
        assertEquals(List.of(new NameHistory.Entry("Alex", "2022-02-02T00:00:00.000Z", true),
                new NameHistory.Entry("Alex0", null, false)), NameHistory.get(ALEX));
        assertEquals("ashcon.app", NameHistory.sourceFor(ALEX));
        AtomicReference<Object[]> found = new AtomicReference<>();
        // "STEVE" resolves through the lower-case key, and the callback receives the canonical
        // spelling and the id.
        NameHistory.resolveAsync("STEVE", (id, name) -> found.set(new Object[]{id, name}));
        await(() -> found.get() != null);
        assertEquals(STEVE, found.get()[0]);
        assertEquals("Steve", found.get()[1]);

        // The 3D bust is WebP, decoded and registered as a texture on the client thread.
        try (InputStream webp = PlayerLookupsTest.class.getResourceAsStream("bust.webp")) {
            put("render.crafty.gg/3d/bust/" + STEVE + ".webp", webp.readAllBytes());
        }
        // Null while the bust is still being fetched and decoded; has turns true once the texture
        // is registered.
        assertNull(PlayerRender.get(STEVE));
        await(() -> PlayerRender.has(STEVE));
        // Looked up under the aurora namespace at render/ plus the hex id, which is where
        // PlayerRender registers the texture. Both checks that follow compare against values fixed
        // by bust.webp.
        class_1011 bust = class_310.method_1551().method_1531()
                .method_4619(class_2960.method_60655("aurora", "render/" + hex(STEVE))).method_4525();
        assertEquals(8, bust.method_4307());
        assertEquals(0xff3366cc, bust.method_61940(3, 3));
    }

    /**
     * Each tier site has its own reply shape and its own id form, dashed for mctiers.com and
     * pvphq.com, hex for pvptiers.com and subtiers.net.
     */
    @Test
    void tiersFromEachSiteShowInTheTag() throws Exception {
        put("mctiers.com/api/v2/profile/" + STEVE + ".json", "{\"rankings\":{\"vanilla\":{\"tier\":3,\"pos\":0,\"retired\":false},"
                + "\"sword\":{\"tier\":2,\"pos\":1,\"retired\":true,\"peak_tier\":1,\"peak_pos\":0}}}");
        put("pvphq.com/api/ranked/" + STEVE + ".json", "{\"data\":{\"VANILLA\":{\"grantedTier\":\"LT1\",\"tr\":900},"
                + "\"NETHERITE_POT\":{\"grantedTier\":\"HT2\",\"tr\":1234}}}");
        put("pvptiers.com/api/profile/" + hex(STEVE) + ".json", "{\"rankings\":{\"neth_pot\":{\"tier\":4,\"pos\":1}}}");
        put("subtiers.net/api/profile/" + hex(STEVE) + ".json", "{\"rankings\":{\"dia_crystal\":{\"tier\":5,\"pos\":0}}}");
        TierTaggerModule tagger = new TierTaggerModule();
        tagger.setEnabled(true);
        // Set explicitly because the source is static state, and another test may have cycled it.
        Tiers.setSource(Tiers.Source.MCTiers);

        // The tag is the mode's glyph (Vanilla's is U+E7A1) and the tier; a retired one shows its peak.
        assertNull(tagger.segment(STEVE, "Steve"));
        await(() -> tagger.segment(STEVE, "Steve") != null);
        assertEquals("\uE7A1HT3", tagger.segment(STEVE, "Steve").getString());
        // Sword is retired, so its peak is used: peak_tier 1 at peak_pos 0 gives HT1, prefixed
        // with R.
        assertEquals("RHT1", Tiers.tierFor(STEVE, "sword"));
        // Each site in the module's order, with its own shape and id form.
        tagger.cycleSource();
        assertEquals(Tiers.Source.PvPHQ, Tiers.source());
        await(() -> "HT2".equals(Tiers.tierFor(STEVE, "NETHERITE_POT")));
        assertEquals(1234, Tiers.trFor(STEVE, "NETHERITE_POT"));
        // PvPHQ's grantedTier strings are used as they are, so VANILLA's LT1 becomes the tag's
        // tier.
        assertEquals("\uE7A1LT1", tagger.segment(STEVE, "Steve").getString());
        tagger.cycleSource();
        // Tier 4 at pos 1 gives LT4; in the next step tier 5 at pos 0 gives HT5.
        await(() -> "LT4".equals(Tiers.tierFor(STEVE, "neth_pot")));
        tagger.cycleSource();
        await(() -> "HT5".equals(Tiers.tierFor(STEVE, "dia_crystal")));
    }

    @Test
    void antiAltSpoofsTheNameAndSkin() throws Exception {
        ((SessionAccessor) (Object) class_310.method_1551()).aurora$setSession(new class_320("Alex", ALEX, "", Optional.empty(), Optional.empty()));
        AntiAltModule antiAlt = new AntiAltModule();
        set(antiAlt, "Name", "Ghost");
        set(antiAlt, "Skin Username", "steve");
        antiAlt.setEnabled(true);
        // Anti Alt: whole names only, in plain and translated text; the skin is looked up by name.
        assertEquals("Ghost joined; Alex2 and x_Alex stay", AntiAltModule.replaceUsername("Alex joined; Alex2 and x_Alex stay"));
        class_2561 chat = class_2561.method_48322("chat.type.text", "<%s> %s", class_2561.method_43470("Alex"), "hi Alex")
                .method_10852(class_2561.method_43470(" - Alex"));
        // The name is replaced in the translation's text argument, inside the plain string
        // argument and in the appended sibling.
        assertEquals("<Ghost> hi Ghost - Ghost", antiAlt.replaceInChat(chat).getString());
        // The skin is looked up by the Skin Username setting, "steve", which resolves to STEVE
        // through the seeded profile.
        await(() -> antiAlt.spoofedSkin() != null);
        assertEquals(class_1068.method_4648(STEVE), antiAlt.spoofedSkin());
        // Disabling the module clears the spoofed skin and stops the name replacement.
        antiAlt.setEnabled(false);
        assertNull(antiAlt.spoofedSkin());
        assertEquals("Alex joined", AntiAltModule.replaceUsername("Alex joined"));
    }

    /**
     * An unknown name or uuid yields empty results and defaults rather than errors, and a
     * malformed tier reply is marked failed.
     */
    @Test
    void unknownPlayersAre404sAndTheFallBacksRun() throws Exception {
        // No skin for an unknown name; an unknown player wears the default skin for their UUID.
        assertEquals(Optional.empty(), SkinFetcher.fetch("Nobody").get());
        // No profile is registered for Nobody, so skinFor answers with class_1068.method_4648 for
        // that uuid.
        assertEquals(class_1068.method_4648(NOBODY), SkinFetcher.skinFor(NOBODY));
        AtomicReference<Object[]> found = new AtomicReference<>();
        NameHistory.resolveAsync("Nobody", (id, name) -> found.set(new Object[]{id, name}));
        // No history anywhere: loading, then empty while it backs off.
        assertNull(NameHistory.get(NOBODY));
        await(() -> found.get() != null && NameHistory.get(NOBODY) != null);
        // Resolving a name that no host knows calls back with a null id and the name as typed.
        assertNull(found.get()[0]);
        assertEquals("Nobody", found.get()[1]);
        // After loading, an empty list and an empty source string stand for no history found.
        assertEquals(List.of(), NameHistory.get(NOBODY));
        assertEquals("", NameHistory.sourceFor(NOBODY));

        // Tiers: a 404 is unranked and shows no tag; a reply that is not a profile shows "[?]".
        TierTaggerModule tagger = new TierTaggerModule();
        tagger.setEnabled(true);
        Tiers.setSource(Tiers.Source.MCTiers);
        // PENDING until the tier lookup finishes; a 404 then becomes UNRANKED, which shows no tag
        // at all.
        assertEquals(Tiers.PENDING, Tiers.tierFor(NOBODY, "vanilla"));
        await(() -> Tiers.isResolved(NOBODY));
        assertEquals(Tiers.UNRANKED, Tiers.tierFor(NOBODY, "vanilla"));
        assertNull(tagger.segment(NOBODY, "Nobody"));
        UUID broken = uuid("Broken");
        // A reply that is not JSON marks the player as failed, unlike a 404, and the tag then
        // reads " [?]" with a leading space.
        put("mctiers.com/api/v2/profile/" + broken + ".json", "<html>busy</html>");
        Tiers.tierFor(broken, "vanilla");
        await(() -> Tiers.failedFor(broken));
        assertEquals(" [?]", tagger.segment(broken, "Broken").getString());
    }

    /**
     * Sets the first setting with a matching name; a missing name changes nothing, and a setting
     * of another type throws ClassCastException.
     */
    static void set(AntiAltModule module, String name, String value) {
        for (Setting s : module.getSettings()) if (s.getName().equals(name)) ((StringSetting) s).setValue(value);
    }
}
