/*
 * Exposes class_1921's static method_75940 as aurora$of, returning a class_1921 for a name and a
 * class_12247 setup.
 */
package dev.weldera.aurora.mixins;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1921.class)
public interface RenderLayerInvoker {
    @Invoker("method_75940")
    static class_1921 aurora$of(String name, class_12247 setup) {
        throw new AssertionError("mixin");
    }
}
