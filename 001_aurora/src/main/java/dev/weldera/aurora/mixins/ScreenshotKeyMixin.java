/*
 * Sends calls of class_318's static method_1659 to ScreenshotModule.capture while the module
 * exists and is enabled, cancelling the vanilla save. Otherwise the vanilla method runs unchanged.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.ScreenshotModule;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_318;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_318.class)
public class ScreenshotKeyMixin {
    /**
     * require = 0 keeps loading even if this target cannot be found.
     */
    @Inject(method = "method_1659", at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurora$routeToModule(File dir, class_276 fb, Consumer<class_2561> messageReceiver, CallbackInfo ci) {
        // The module's own capture goes through the vanilla path, so let it pass
        if (ScreenshotModule.capturing) return;
        ScreenshotModule mod = ScreenshotModule.get();
        if (mod == null || !mod.isEnabled()) return;
        // Vanilla is cancelled before capture() starts, so only the module's own capture path
        // saves this shot.
        ci.cancel();
        mod.capture();
    }
}
