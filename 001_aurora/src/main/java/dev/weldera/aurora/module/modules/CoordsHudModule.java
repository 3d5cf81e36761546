/*
 * Builds one HUD text line of floored coordinates read from field_1724 for TextHud to draw.
 */
package dev.weldera.aurora.module.modules;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Floored player position on its own HUD line.
 */
public final class CoordsHudModule extends TextHud {

    public CoordsHudModule() {
        super("Coordinates", "XYZ position", "coords", 4, 16);
    }

    @Override
    protected List<String> lines() {
        class_1657 player = class_310.method_1551().field_1724;
        if (player == null) {
            return List.of();
        }
        // Flooring before the int cast rounds negatives down: -0.5 becomes -1, where a bare cast
        // would give 0.
        return List.of("XYZ  "
                + (int) Math.floor(player.method_23317()) + ", "
                + (int) Math.floor(player.method_23318()) + ", "
                + (int) Math.floor(player.method_23321()));
    }
}
