/*
 * Casting a class_465 screen to this interface reads its private field_2792 and field_2779 through
 * getters that Mixin generates.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface HandledScreenSizeAccessor {

    @Accessor("field_2792")
    int aurora$bgWidth();

    @Accessor("field_2779")
    int aurora$bgHeight();
}
