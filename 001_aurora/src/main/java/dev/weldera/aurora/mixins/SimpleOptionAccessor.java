/*
 * Adds a setter that writes any Object directly into class_7172's field_37868, skipping the
 * class's own setters.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7172.class)
public interface SimpleOptionAccessor {
    @Accessor("field_37868")
    void aurora$setValueUnchecked(Object value);
}
