package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_742;

/** The world-render callbacks each frame, on players wearing or doing what triggers them. */
class WorldRenderTest {
    private final class_310 mc = GameHost.mc();
    private class_742 bob;

    @BeforeEach
    void bobBeside() {
        GameHost.fresh();
        Cosmetics.setOwnWings("");
        Cosmetics.setOwnHat("");
        Cosmetics.setOwnPet("");
        Cosmetics.setOwnTrail("");
        assertTrue(GameHost.act("join", "player Bob").contains("added Bob at 0.0 0.0 3.0"));
        bob = mc.field_1687.method_18456().stream().filter(p -> p.method_7334().name().equals("Bob")).findFirst().orElseThrow();
    }

    /** Vertices the world pass drew in the last frame; fails on any error printed. */
    private static long drawn(String... before) {
        String out = GameHost.act(before) + GameHost.act("world");
        assertFalse(out.contains("error:"), out);
        int at = out.indexOf("world: ");
        return Long.parseLong(out.substring(at + 7, out.indexOf(' ', at + 7)));
    }

    private static Module on(String name, String... settings) {
        Module m = GameHost.module(name);
        m.setEnabled(true);
        for (String s : settings) {
            ((BooleanSetting) m.getSettings().stream().filter(x -> x.getName().equals(s)).findFirst().orElseThrow()).setValue(true);
        }
        return m;
    }

    @Test
    void cosmeticsDrawOnTheirWearers() {
        UUID id = bob.method_5667();
        assertEquals(0, drawn("tick"));
        // Bob's cosmetics as the service syncs them; each draws on him alone.
        Cosmetics.setRemoteWings(id, "dragon");
        assertTrue(drawn("tick") > 0);
        Cosmetics.setRemoteWings(id, "");
        Cosmetics.setRemoteHat(id, "halo");
        assertTrue(drawn("tick") > 0);
        Cosmetics.setRemoteHat(id, "cat");
        assertTrue(drawn("tick") > 0);
        Cosmetics.setRemoteHat(id, "");
        Cosmetics.setRemotePet(id, "kitten");
        assertTrue(drawn("tick") > 0);
        Cosmetics.setRemotePet(id, "");
        Cosmetics.setRemoteTrail(id, "ribbon");
        assertTrue(drawn("tick 3") > 0);
        // Hiding other players' cosmetics hides his.
        Cosmetics.setShowOthers(false);
        try {
            assertEquals(0, drawn("tick"));
        } finally {
            Cosmetics.setShowOthers(true);
            Cosmetics.setRemoteTrail(id, "");
        }
        // One's own wings show in third person.
        Cosmetics.setOwnWings("angel");
        mc.field_1690.method_31043(class_5498.field_26665);
        try {
            assertTrue(drawn("tick") > 0);
        } finally {
            mc.field_1690.method_31043(class_5498.FIRST_PERSON);
            Cosmetics.setOwnWings("");
        }
    }

    @Test
    void trailKeepsAsManyTicksAsItsLength() {
        // Ribbon keeps 40 ticks; standing still, each tick is one spot that fades toward the old end.
        Cosmetics.setRemoteTrail(bob.method_5667(), "ribbon");
        long young = drawn("tick 10"), full = drawn("tick 40"), later = drawn("tick 30");
        assertTrue(young > 0 && young < full, young + " " + full);
        assertEquals(full, later);
        Cosmetics.setRemoteTrail(bob.method_5667(), "");
        assertEquals(0, drawn("tick"));
    }

    @Test
    void killAndMaceEffectsPlayThenExpire() {
        // Bob dies of our hit, as the damage and status packets report it.
        Cosmetics.setOwnKillEffect("soul");
        KillEffects.onDamage(bob.method_5628(), mc.field_1724.method_5628());
        KillEffects.onDeath(bob);
        assertTrue(drawn() > 0);
        assertEquals(0, drawn("tick 65"));
        // Bob's mace smash on us plays his mace effect: the smash sound, then the damage naming him.
        MaceEffects.setRemote(bob.method_5667(), "mace_slam");
        MaceEffects.onSmash(mc.field_1724.method_73189(), true);
        MaceEffects.onDamage(mc.field_1724.method_5628(), bob.method_5628());
        assertTrue(drawn() > 0);
        assertEquals(0, drawn("tick 65"));
        MaceEffects.setRemote(bob.method_5667(), "");
    }

    @Test
    void skyHitboxesAndBlockingMarker() {
        Module ambience = on("Ambience", "Stars", "Aurora");
        // Night, when both show.
        mc.field_1687.method_29089(0, 18000, false);
        try {
            assertTrue(drawn("tick") > 0);
        } finally {
            ambience.setEnabled(false);
        }
        assertEquals(0, drawn());

        Module hitboxes = on("Hitboxes");
        try {
            // Drawn only while the game shows entity hitboxes (F3+B).
            assertEquals(0, drawn("tick"));
            assertTrue(GameHost.act("press F3", "press B", "release B", "release F3").contains("hitboxes: shown"));
            assertTrue(drawn() > 0);
            GameHost.act("press F3", "press B", "release B", "release F3");
        } finally {
            hitboxes.setEnabled(false);
        }

        Module shield = on("Shield Tweaks");
        try {
            assertEquals(0, drawn());
            assertTrue(drawn("player Bob block") > 0);
            assertEquals(0, drawn("player Bob"));
        } finally {
            shield.setEnabled(false);
        }
    }
}
