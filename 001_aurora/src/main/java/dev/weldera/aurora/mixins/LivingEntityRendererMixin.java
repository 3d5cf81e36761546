/*
 * Hooks the living-entity renderer at four points. While the state is filled, one injection copies
 * blocking, local-player, UUID and hurt data onto it, may turn off a flag for players when
 * HideArmor hides anything, and rewrites the shown name through AntiAlt and Nameplates. At render
 * time the submit queue is wrapped with a chams tint, and body-model submits can be skipped under
 * the hitboxes module. A separate hook can force the label on for the local player.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.duck.BlockingState;
import dev.weldera.aurora.module.modules.AntiAltModule;
import dev.weldera.aurora.module.modules.HideArmorModule;
import dev.weldera.aurora.module.modules.HitboxesModule;
import dev.weldera.aurora.module.modules.NameplatesModule;
import dev.weldera.aurora.module.modules.RendersModule;
import dev.weldera.aurora.render.TintQueue;

import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1058;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {

    @Redirect(
        method = "method_4054", 
        at = @At(
            value = "INVOKE", 
            target = "Lnet/minecraft/class_11659;method_73490(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_1058;ILnet/minecraft/class_11683$class_11792;)V"
        )
    )
    private void divine$optimalHideBody(
        net.minecraft.class_11659 instance, 
        net.minecraft.class_3879 model, 
        Object state, 
        class_4587 matrices, 
        class_1921 layer, 
        int light, 
        int overlay, 
        int tintedColor, 
        class_1058 sprite, 
        int outlineColor, 
        net.minecraft.class_11683.class_11792 crumbling
    ) {
        // Every other case, including a null module or a state that is not a player state, falls
        // through to the vanilla call unchanged.
        HitboxesModule mod = HitboxesModule.get();
        // Skip the body model of players whose state flag is unset
        // while the hitboxes module hides models
        if (mod != null && mod.hidesModel()) {
            if (state instanceof class_10055 living && !living.field_53461) return;
        }
        instance.method_73490(model, state, matrices, layer, light, overlay, tintedColor, sprite, outlineColor, crumbling);
    }

	/**
	 * Replaces the first queue argument at method entry, so every later use of the queue in the
	 * method sees the wrapper from TintQueue.wrap, with the color RendersModule.chamsColor picks
	 * for this state.
	 */
	@ModifyVariable(method = "method_4054", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private class_11659 aurora$chams(class_11659 queue, class_10042 state) {
		return TintQueue.wrap(queue, RendersModule.chamsColor(state), true);
	}

    @Inject(
        method = "method_4055", 
        at = @At("RETURN"), 
        cancellable = true
    )
    private void divine$showOwnLabel(
        net.minecraft.class_1309 entity, 
        double squaredDistance, 
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Only a false vanilla result is reconsidered, so this hook can turn a hidden label into a
        // shown one but never the reverse.
        if (cir.getReturnValueZ()) return;
        NameplatesModule mod = NameplatesModule.get();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        
        // Show tag if has setting on, is the local player, isn't in first person, the hud is shown, and it has no passengers
        if (mod != null && mod.showOwnNametag()
            && entity == mc.field_1724
            && !mc.field_1690.method_31044().method_31034()
            && net.minecraft.class_310.method_1498()
            && !entity.method_5782()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Runs at the end of the state update, after vanilla has set the fields read below, so the
     * values written here override vanilla's.
     */
    @Inject(
        method = "method_62355", 
        at = @At("TAIL")
    )
    private void divine$captureBlocking(
        net.minecraft.class_1309 entity, 
        class_10042 state, 
        float tickProgress, 
        CallbackInfo ci
    ) {
        ((BlockingState) state).divine$setBlocking(entity.method_6039());
        ((BlockingState) state).divine$setLocalPlayer(entity == class_310.method_1551().field_1724);
		((BlockingState) state).aurora$setUuid(entity.method_5667());
        ((BlockingState) state).divine$setHurt(entity.field_6235 > 0);

        // HideArmor may switch this flag off for players
        if (entity instanceof net.minecraft.class_1657 && state.field_53333) {
            HideArmorModule hide = HideArmorModule.get();
            if (hide != null && hide.hidesAny(entity == net.minecraft.class_310.method_1551().field_1724)) {
                // The flag is only ever turned off here, never on, so a state vanilla left false
                // stays false.
                state.field_53333 = false;
            }
        }

		// Spoof and decorate names
		if (entity instanceof class_742 player && state.field_53337 != null) {
			// The order matters: the spoofed name replaces the local player's name first, and
			// Nameplates then decorates the result, so decoration also applies to a spoofed name.
			// A null spoof keeps vanilla's name.
			class_2561 name = state.field_53337;
			AntiAltModule alt = AntiAltModule.get();
			if (alt != null && player == net.minecraft.class_310.method_1551().field_1724) {
				class_2561 spoofed = alt.spoofedName();
				if (spoofed != null) name = spoofed;
			}
			NameplatesModule plates = NameplatesModule.get();
			if (plates != null) name = plates.decorate(name, player.method_5667());
			state.field_53337 = name;
		}
    }
}
