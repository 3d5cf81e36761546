/*
 * Adds a setter for class_310's field_1726 taking a class_320. @Mutable strips the field's final
 * flag so the setter can write it.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_310;
import net.minecraft.class_320;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface SessionAccessor {
    @Mutable
    @Accessor("field_1726")
    void aurora$setSession(class_320 session);
}
