package dev.weldera.aurora.render;

import dev.weldera.aurora.mixins.OverlayTextureAccessor;
import dev.weldera.aurora.module.modules.DamageTintModule;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;
import net.minecraft.class_4608;

/**
 * Recolours the damage flash by rewriting the tinted rows of the game renderer's overlay
 * texture, so the new colour applies wherever that overlay is used.
 */
public final class DamageTint {
    private DamageTint() {
    }

    /**
     * Alpha 0x4D (77 of 255) over pure red.
     */
    public static final int VANILLA = 0x4D_FF0000;

    // The texture and colour last written, so unchanged state skips the upload.
    private static Object lastTextureIdentity;
    private static int lastColor = Integer.MIN_VALUE;

    /**
     * Keeps the overlay texture in step with the module's colour. Only the top eight rows
     * carry the tint; they are rewritten only when the texture or the colour changes.
     */
    public static void sync() {
        DamageTintModule mod = DamageTintModule.get();
        if (mod == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1773 == null) {
            return;
        }
        class_4608 overlay = mc.field_1773.method_22975();
        if (overlay == null) {
            return;
        }
        class_1043 texture = ((OverlayTextureAccessor) overlay).divine$getTexture();
        if (texture == null) {
            return;
        }
        int color = mod.isEnabled() ? mod.flashColorArgb() : VANILLA;
        // The texture is compared by identity, so a new texture object is rewritten even when the
        // colour is unchanged.
        if (texture == lastTextureIdentity && color == lastColor) {
            return;
        }
        class_1011 image = texture.method_4525();
        if (image == null) {
            return;
        }
        // The texel stores the colour's alpha inverted.
        int texel = ((255 - (color >>> 24)) << 24) | (color & 0x00_FF_FF_FF);
        // Writes 16 columns by 8 rows, 128 texels in all. Rows from 8 onward are left untouched.
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 16; u++) {
                image.method_61941(u, v, texel);
            }
        }
        texture.method_4524();
        // The memo is set only after the upload. Every early return above leaves it unchanged, so
        // the next call tries again.
        lastTextureIdentity = texture;
        lastColor = color;
    }

    /** Drops the memo so the next sync writes the texture again. */
    public static void refresh() {
        lastColor = Integer.MIN_VALUE;
        sync();
    }
}
