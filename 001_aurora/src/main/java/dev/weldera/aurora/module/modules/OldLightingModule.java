/*
 * Switches block lighting to the older style by adding a bundled resource pack to the enabled pack
 * list when the module turns on, and removing it when the module turns off. Both lifecycle hooks
 * go through one routine. That routine does nothing until the client has booted. It compares the
 * wanted state with whether the pack is listed, and only then rewrites the selection, saves the
 * options and reloads. Errors are logged as warnings rather than thrown.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.module.Category;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * Restores pre-1.21.9 block lighting by toggling the client's "Old Lighting" resource pack.
 */
public final class OldLightingModule extends dev.weldera.aurora.module.Module {
    /**
     * Pack name without a namespace; apply prefixes it with "aurora:" to build the id matched
     * against the enabled list.
     */
    public static final String PACK_ID = "aurora-old-lighting";
    private static OldLightingModule instance;

    public static OldLightingModule get() { return instance; }

    public OldLightingModule() {
        super("Old Lighting", "Block light as it was before 1.21.9", Category.RENDER, false);
        instance = this;
    }

    @Override
    public void onEnable() { apply(true); }

    @Override
    public void onDisable() { apply(false); }

    private void apply(boolean on) {
        if (!Aurora.booted) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1520() == null) return;
        try {
            class_3283 rpm = mc.method_1520();
            rpm.method_14445();
            String id = "aurora:" + PACK_ID;
            // Copied into a mutable list because it is edited below and then handed back as the
            // new selection.
            List<String> enabled = new ArrayList<>(rpm.method_29210());
            boolean present = enabled.contains(id);
            // Returns early when the pack is already in the wanted state, for example enabling
            // while it is already listed, so no resource reload happens.
            if (on == present) return;
            if (on) enabled.add(id); else enabled.remove(id);
            // Select the pack, persist the choice to the options, then reload resources.
            rpm.method_14447(enabled);
            // The options list is cleared and refilled rather than appended to, so it ends up
            // matching the selection exactly with no duplicate id.
            mc.field_1690.field_1887.clear();
            mc.field_1690.field_1887.addAll(enabled);
            mc.field_1690.method_1640();
            mc.method_1521();
        } catch (Exception e) {
            Aurora.LOG.warn("Old Lighting: could not toggle the shader pack", e);
        }
    }
}
