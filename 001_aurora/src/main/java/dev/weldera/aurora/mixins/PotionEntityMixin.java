/*
 * Lets client-side splash potions produce their effect locally while the projectile optimizer is
 * on. The injection runs at the head and does not cancel, so vanilla's hit handling still follows.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.ProjectileOptimizer;

import net.minecraft.class_1299;
import net.minecraft.class_1686;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_3857;
import net.minecraft.class_638;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1686.class)
public abstract class PotionEntityMixin extends class_3857 {

    protected PotionEntityMixin(class_1299<? extends class_3857> type, class_1937 world) {
        super(type, world);
    }

    // On a client-side splash, fire the potion's world event at the entity's
    // position and drop it from the optimizer's buffer.
    @Inject(method = "method_7488", at = @At("HEAD"))
    private void aurora$clientSplash(class_239 hitResult, CallbackInfo ci) {
        if (method_73183() instanceof class_638 world && ProjectileOptimizer.on()) {
            // Items without the contents component fall back to the default contents, so contents
            // is never null here.
            class_1844 contents = method_7495().method_58695(class_9334.field_49651, class_1844.field_49274);
            // Event 2007 is chosen when the potion entry is present and method_8050 returns true,
            // otherwise 2002. Either event gets its value from method_8064 on the contents.
            int event = contents.comp_2378().isPresent()
                && ((class_1842) contents.comp_2378().get().comp_349()).method_8050() ? 2007 : 2002;
            ProjectileOptimizer.worldEvent(world, event, method_24515(), contents.method_8064());
            ProjectileOptimizer.removeIfBuffered(method_5628());
        }
    }
}
