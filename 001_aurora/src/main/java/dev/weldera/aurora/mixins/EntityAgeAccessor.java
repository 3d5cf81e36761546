/*
 * Exposes the entity's field_6012 counter for reading, as aurora$age, through a generated
 * accessor.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads an entity's age counter.
@Mixin(class_1297.class)
public interface EntityAgeAccessor {

    @Accessor("field_6012")
    int aurora$age();
}
