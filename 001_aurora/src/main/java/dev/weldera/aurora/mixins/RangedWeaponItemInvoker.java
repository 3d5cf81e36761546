/*
 * Exposes class_1811's static method_57390 as aurora$load, passing weapon, ammo and shooter
 * through and returning its class_1799 list.
 */
package dev.weldera.aurora.mixins;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1811.class)
public interface RangedWeaponItemInvoker {
    @Invoker("method_57390")
    static List<class_1799> aurora$load(class_1799 rangedWeapon, class_1799 ammo, class_1309 shooter) {
        // Runs only if the invoker was never applied.
        throw new AssertionError("RangedWeaponItemInvoker mixin did not apply");
    }
}
