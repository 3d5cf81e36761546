/*
 * Exposes the client's private atlas manager field through a generated getter, for use outside the
 * client class.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_11697;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_310.class)
public interface MinecraftClientAccessor {

    @Accessor("field_61502")
    class_11697 divine$getAtlasManager();
}
