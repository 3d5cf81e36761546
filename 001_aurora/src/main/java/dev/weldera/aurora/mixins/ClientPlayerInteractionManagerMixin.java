/*
 * Hooks the client's interaction manager so attacks and block interactions reach the combat
 * trackers and the crystal and anchor optimizers, and so anchor prediction can veto placements and
 * creative breaking. The attack method gets a HEAD hook for combat marks and a TAIL hook for the
 * crystal optimizer. The block-interaction method gets two HEAD hooks, which run in declaration
 * order, and a RETURN hook; the prediction HEAD hook can end the call early with field_5814. Both
 * breaking entry points go through one helper that refuses only for a player with field_7477 set
 * on a suppressed position.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.module.modules.AutoTextModule;
import dev.weldera.aurora.module.modules.CrosshairAddonsModule;
import dev.weldera.aurora.optimize.AnchorPrediction;
import dev.weldera.aurora.optimize.CrystalOptimizer;
import dev.weldera.aurora.shield.ShieldStates;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class ClientPlayerInteractionManagerMixin
{
    // Reports the attacked entity to the crystal optimizer after the attack is sent.
    @Inject(method = "method_2918", at = @At("TAIL"))
    private void aurora$crystalOptimizer(class_1657 player, class_1297 target, CallbackInfo ci)
    {
        // At TAIL this runs after the game's attack code and after divine$attackCombat, which runs
        // at HEAD.
        CrystalOptimizer.onAttack(target);
    }

    // Marks combat for AutoText, the crosshair and kill effects; player targets are also recorded.
    @Inject(method = "method_2918", at = @At("HEAD"))
    private void divine$attackCombat(class_1657 player, class_1297 target, CallbackInfo ci)
    {
        AutoTextModule mod = AutoTextModule.get();
        if (mod != null && mod.isEnabled())
            mod.onCombat();
        CrosshairAddonsModule.onMeleeHit();
        KillEffects.onCombat();
        // Only player targets reach ShieldStates and KillEffects.onAttack, the latter by the
        // player's method_5667 id.
        if (target instanceof class_1657 hit)
        {
            ShieldStates.onAttack(hit);
            KillEffects.onAttack(hit.method_5667());
        }
    }

    // Using a respawn anchor counts as combat. Declared before the prediction hook below: HEAD
    // hooks run in declaration order, and that one may already have replaced the anchor.
    @Inject(method = "method_2896", at = @At("HEAD"))
    private void divine$anchorCombat(class_746 player,
                                     class_1268 hand,
                                     class_3965 hitResult,
                                     CallbackInfoReturnable<class_1269> cir)
    {
        class_638 world = class_310.method_1551().field_1687;
        // The block at the hit position is compared with field_23152; any other block leaves
        // combat unmarked.
        if (world != null && world.method_8320(hitResult.method_17777()).method_27852(class_2246.field_23152))
            KillEffects.onCombat();
        AutoTextModule mod = AutoTextModule.get();
        if (mod != null && mod.isEnabled())
        {
            // AutoText is told only when it is present and enabled, and only for the same block
            // check as above.
            if (world != null && world.method_8320(hitResult.method_17777()).method_27852(class_2246.field_23152))
                mod.onCombat();
            return;
        }
    }

    // Blocks placement when the prediction says so, otherwise lets the prediction act before the interaction.
    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = true)
    private void aurora$anchorPredictHead(class_746 player,
                                          class_1268 hand,
                                          class_3965 hitResult,
                                          CallbackInfoReturnable<class_1269> cir)
    {
        // When placement is blocked, returning field_5814 cancels the call at HEAD, so
        // handleFastInteract, the game's own handling and the RETURN hook below are all skipped.
        if (AnchorPrediction.shouldBlockPlacement(hand, hitResult))
        {
            cir.setReturnValue(class_1269.field_5814);
            return;
        }
        class_638 world = class_310.method_1551().field_1687;
        // hitResult is checked only here; shouldBlockPlacement above receives it unchecked.
        if (world != null && hitResult != null)
            AnchorPrediction.handleFastInteract(world, hand, hitResult);
    }

    // After an accepted interaction, the prediction is updated.
    @Inject(method = "method_2896", at = @At("RETURN"))
    private void aurora$anchorPredictReturn(class_746 player,
                                            class_1268 hand,
                                            class_3965 hitResult,
                                            CallbackInfoReturnable<class_1269> cir)
    {
        class_1269 result = cir.getReturnValue();
        // A null result or one failing method_23665 leaves the prediction unchanged.
        if (result == null || !result.method_23665())
            return;
        class_638 world = class_310.method_1551().field_1687;
        if (world != null && hitResult != null)
            AnchorPrediction.handleInteract(world, hand, hitResult);
    }

    // In creative, breaking a suppressed predicted block is refused.
    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = true)
    private void aurora$noBreakPredicted(class_2338 pos,
                                         class_2350 direction,
                                         CallbackInfoReturnable<Boolean> cir)
    {
        // Returning false refuses the start of breaking before the game handles it.
        if (aurora$creativeOnPrediction(pos))
            cir.setReturnValue(false);
    }

    @Inject(method = "method_2902", at = @At("HEAD"), cancellable = true)
    private void aurora$noBreakProgressPredicted(class_2338 pos,
                                                 class_2350 direction,
                                                 CallbackInfoReturnable<Boolean> cir)
    {
        // Same refusal for the per-tick progress call, so holding the button cannot break the
        // block either.
        if (aurora$creativeOnPrediction(pos))
            cir.setReturnValue(false);
    }

    @Unique
    private static boolean aurora$creativeOnPrediction(class_2338 pos)
    {
        class_746 player =
            class_310.method_1551().field_1724;
        // With no player, or field_7477 unset on method_31549, nothing is refused, whatever the
        // prediction holds.
        if (player == null || !player.method_31549().field_7477)
            return false;
        return AnchorPrediction.isSuppressed(pos);
    }

}
