package dev.weldera.aurora.mixins;

import net.minecraft.class_1309;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Static access to the living entity's tracked flags byte. */
@Mixin(class_1309.class)
public interface LivingEntityAccessor {
    @Accessor("field_6257")
    static class_2940<Byte> aurora$livingFlags() {
        // This body runs only if the accessor was not applied; otherwise Mixin replaces it.
        throw new AssertionError("LivingEntityAccessor mixin did not apply");
    }
}
