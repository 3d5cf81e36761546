/*
 * Tests that switching on certain modules changes game state inside a joined world: the damage
 * overlay texture, gamma, time of day, rain and thunder levels, the selected resource packs, the
 * zoom state and the emote wheel. Before each test the host is reset and joins a world. Each test
 * then enables modules, usually runs ticks through GameHost.act and reads the game's state back.
 * Most tests also switch the modules off and check what returns.
 */
package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.EmoteWheelScreen;
import dev.weldera.aurora.mixins.OverlayTextureAccessor;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.modules.ZoomModule;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.Setting;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.minecraft.class_638;

/** Modules that act on the game or the world each tick. */
class WorldModulesTest {
    private final class_310 mc = GameHost.mc();

    @BeforeEach
    void inWorld() {
        GameHost.fresh();
        GameHost.act("join");
    }

    /**
     * Looks only at top-level settings, not their children, and throws if no setting has that
     * name.
     */
    private static Setting setting(Module m, String name) {
        return m.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void damageTintRewritesTheOverlayTexture() {
        Module tint = GameHost.module("Damage Tint");
        ((ColorSetting) setting(tint, "Color")).setARGB(0x80123456);
        tint.setEnabled(true);
        GameHost.act("tick");
        // The tinted rows hold the colour with its alpha inverted.
        var image = ((OverlayTextureAccessor) mc.field_1773.method_22975()).divine$getTexture().method_4525();
        // The set alpha 0x80 becomes 0xFF - 0x80 = 0x7F, while the RGB part 0x123456 stays as set.
        assertEquals(0x7F123456, image.method_61940(0, 0));
        assertEquals(0x7F123456, image.method_61940(15, 7));
        tint.setEnabled(false);
        // The same image is read again without a tick, so disabling rewrites it at once to the
        // default red overlay.
        assertEquals(0xB2FF0000, image.method_61940(0, 0));
    }

    @Test
    void fullbrightTimeAndWeatherAreWrittenEachTick() {
        Module bright = GameHost.module("Fullbright"), time = GameHost.module("Time Changer"), weather = GameHost.module("Weather Changer");
        bright.setEnabled(true);
        time.setEnabled(true);
        weather.setEnabled(true);
        ((EnumSetting<?>) setting(time, "Time")).setByName("Night");
        ((EnumSetting<?>) setting(weather, "Weather")).setByName("Thunder");
        GameHost.act("tick");
        class_638 world = mc.field_1687;
        assertEquals(10.0, mc.field_1690.method_42473().method_41753());
        // The "Night" choice puts the client world's time at 18000 on the next tick.
        assertEquals(18000, world.method_8532());
        // "Thunder" drives both the rain and the thunder gradient to full strength.
        assertEquals(1f, world.method_8430(1f));
        assertEquals(1f, world.method_8478(1f));

        // Off: the prior gamma comes back, the weather clears, the time is left to the server.
        bright.setEnabled(false);
        weather.setEnabled(false);
        time.setEnabled(false);
        // These checks come straight after disabling, with no tick, so the restore happens inside
        // setEnabled.
        assertEquals(0.5, mc.field_1690.method_42473().method_41753());
        assertEquals(0f, world.method_8430(1f));
        assertEquals(0f, world.method_8478(1f));
    }

    @Test
    void oldLightingSelectsItsBuiltInPack() {
        Module old = GameHost.module("Old Lighting");
        old.setEnabled(true);
        // Enabling alone, with no tick, selects the built-in pack both in the pack manager and in
        // the options' pack list.
        assertTrue(mc.method_1520().method_29210().contains("aurora:aurora-old-lighting"));
        assertTrue(mc.field_1690.field_1887.contains("aurora:aurora-old-lighting"));
        old.setEnabled(false);
        assertFalse(mc.method_1520().method_29210().contains("aurora:aurora-old-lighting"));
    }

    @Test
    void zoomWhileHeldAndTheEmoteKeyOpensTheWheel() {
        ZoomModule zoom = ZoomModule.get();
        zoom.setEnabled(true);
        // Holding C for 25 ticks lets the zoom build until the divisor passes 3.5; one tick after
        // release it is no longer zooming.
        GameHost.act("press C", "tick 25");
        assertTrue(zoom.zooming());
        assertTrue(zoom.divisor(1f) > 3.5f);
        GameHost.act("release C", "tick");
        assertFalse(zoom.zooming());
        zoom.setEnabled(false);

        GameHost.act("press B", "tick");
        assertInstanceOf(EmoteWheelScreen.class, mc.field_1755);
        GameHost.act("release B", "tick");
    }
}
