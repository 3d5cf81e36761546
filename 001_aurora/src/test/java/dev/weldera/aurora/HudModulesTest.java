package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.crosshair.IconStore;
import dev.weldera.aurora.mixins.SimpleOptionAccessor;
import dev.weldera.aurora.module.Module;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.util.TotemPops;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

/** The HUD modules, and Sprint's always sprint, drawn on the host's HUD in one world. */
class HudModulesTest {
    private static Setting setting(String module, String name) {
        return GameHost.module(module).getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void eachHudModuleDrawsItsReadout() {
        GameHost.fresh();
        for (String n : new String[] {"FPS", "CPS", "Sprint", "Coordinates", "Ping", "Potion HUD", "Armor HUD",
                "Totem Counter", "Watermark", "Keystrokes"}) GameHost.module(n).setEnabled(true);
        ((EnumSetting<?>) setting("Armor HUD", "Durability style")).setByName("Numbers");
        GameHost.act("join", "tick");
        class_310 mc = GameHost.mc();
        class_746 player = mc.field_1724;
        UUID me = player.method_5667();
        // What the server would have sent: a position, a latency, effects, worn armour, two pops.
        player.method_33574(new class_243(12.5, 64, -3.2));
        mc.method_1562().addPlayer(new class_640(player.method_7334()) {
            @Override
            public int method_2959() {
                return 42;
            }
        });
        player.method_6092(new class_1293(class_1294.field_5910, 2100, 1));
        player.method_6092(new class_1293(class_1294.field_5911, -1, 0));
        class_1799 chest = new class_1799(class_1802.field_8058);
        chest.method_7974(500);
        player.method_5673(class_1304.field_6174, chest);
        TotemPops.onPop(me);
        TotemPops.onPop(me);

        String hud = GameHost.act("tick 2", "hud");
        for (String line : new String[] {"1", "9", "LMB", "RMB", "LMB: 0 CPS", "RMB: 0 CPS", "XYZ  12, 64, -4", "42 ms",
                "effect.minecraft.strength II  1:45", "effect.minecraft.weakness  ∞", "28"})
            assertTrue(hud.contains("\n  " + line + "\n"), line + " in\n" + hud);
        // Totem Counter: the name, then the count.
        assertTrue(hud.contains("\n  Player\n  2\n"), hud);
        assertTrue(hud.matches("(?s).*\n  [1-9]\\d* FPS\n.*"), hud);
        // The watermark is drawn a glyph at a time, each with its shadow first.
        assertTrue(hud.contains("  A\n  A\n  u\n  u\n  r\n  r\n  o\n  o\n  r\n  r\n  a\n  a\n"), hud);

        // Totem Counter's reset key clears the counts.
        ((KeybindSetting) setting("Totem Counter", "Reset Key")).setKey(82);
        GameHost.act("press R", "tick", "release R");
        assertEquals(0, TotemPops.get(me));
        assertFalse(GameHost.act("hud").contains("\n  Player\n"));
    }

    @Test
    void sprintShowsTheHeldKeyAndAlwaysSprintHoldsIt() {
        GameHost.fresh();
        Module sprint = GameHost.module("Sprint");
        sprint.setEnabled(true);
        BooleanSetting always = (BooleanSetting) setting("Sprint", "Always sprint");
        GameHost.act("join", "press LEFT_CONTROL", "tick");
        assertTrue(GameHost.act("hud").contains("\n  Sprinting\n"));
        GameHost.act("release LEFT_CONTROL", "tick");
        assertFalse(GameHost.act("hud").contains("Sprint"));

        // Always sprint holds the sprint key while forward is held, and lets go after.
        always.setValue(true);
        GameHost.act("press W", "tick");
        assertTrue(GameHost.mc().field_1690.field_1867.method_1434());
        assertTrue(GameHost.act("hud").contains("\n  Auto Sprint\n"));
        GameHost.act("release W", "tick");
        assertFalse(GameHost.mc().field_1690.field_1867.method_1434());

        // With toggle-sprint on, the sprint it toggled on stays on after it lets go.
        ((SimpleOptionAccessor) (Object) GameHost.mc().field_1690.method_42450()).aurora$setValueUnchecked(true);
        GameHost.act("press W", "tick", "release W", "tick");
        assertTrue(GameHost.mc().field_1690.field_1867.method_1434());
        ((SimpleOptionAccessor) (Object) GameHost.mc().field_1690.method_42450()).aurora$setValueUnchecked(false);
        always.setValue(false);
    }

    @Test
    void saturationOverlayBakesTheShankItDraws() {
        // Saturation Overlay draws no text: its shanks are the Saturation icon's frames, baked into textures as drawn.
        GameHost.fresh();
        class_2960 first = class_2960.method_60655("aurora", "icon/0");
        assertNull(GameHost.mc().method_1531().method_4619(first));
        GameHost.module("Saturation Overlay").setEnabled(true);
        GameHost.act("join", "tick", "hud");
        // Saturation 5 fills the first shank: the "full" frame is baked first.
        class_1043 tex = GameHost.mc().method_1531().method_4619(first);
        assertNotNull(tex);
        class_1011 img = tex.method_4525();
        int[][] full = IconStore.get("Saturation").frame(3);
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++) assertEquals(full[y][x] == 1, img.method_61940(x, y) != 0, x + "," + y);
    }

    @Test
    void crossbowTweaksTintsLoadedCrossbowsInTheHotbar() {
        // Crossbow Tweaks draws only fills, which the host drops: the HUD pass is run on a context that keeps them.
        GameHost.fresh();
        GameHost.module("Crossbow Tweaks").setEnabled(true);
        GameHost.act("join", "tick");
        class_1799 loaded = new class_1799(class_1802.field_8399);
        loaded.method_57379(class_9334.field_49649, class_9278.method_57441(List.of(new class_1799(class_1802.field_8107))));
        List<class_1799> main = GameHost.mc().field_1724.method_31548().method_67533();
        main.set(2, loaded);
        main.set(3, new class_1799(class_1802.field_8399));
        List<String> fills = new ArrayList<>();
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(427, 240) {
            @Override
            public void method_25294(int x1, int y1, int x2, int y2, int color) {
                fills.add(x1 + "," + y1 + "," + x2 + "," + y2 + " " + Integer.toHexString(color));
            }
        }, GameHost.mc().method_61966());
        // Slot 2 of the hotbar (x 125 + 2 * 20) takes the plain arrow colour at 55% opacity; the
        // empty crossbow in slot 3 takes none.
        assertTrue(fills.contains("165,221,181,237 8cedeff7"), fills.toString());
        assertFalse(fills.stream().anyMatch(f -> f.startsWith("185,221,")), fills.toString());
    }
}
