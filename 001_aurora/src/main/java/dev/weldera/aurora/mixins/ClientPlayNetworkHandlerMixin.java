/*
 * Hooks the client's packet handlers (class_634) so received sounds, damage, entity statuses,
 * block updates, entity removals and chat messages reach the mod's crosshair, cosmetics, shield,
 * totem and optimizer consumers, and so some handlers can be cancelled or changed. Most hooks
 * first return unless method_18854 on the client from method_1551 is true, then either notify a
 * static consumer or cancel the handler when an optimizer asks. The shadowed world resolves entity
 * ids in status packets and is handed to AnchorPrediction. The two explosion hooks share one flag:
 * the sound hook sets it, and the particle call later in the same handler clears it.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.module.modules.AutoTextModule;
import dev.weldera.aurora.module.modules.CrosshairAddonsModule;
import dev.weldera.aurora.module.modules.TimeChangerModule;
import dev.weldera.aurora.optimize.AnchorOptimizer;
import dev.weldera.aurora.optimize.AnchorPrediction;
import dev.weldera.aurora.optimize.Blast;
import dev.weldera.aurora.optimize.ConsumableOptimizer;
import dev.weldera.aurora.optimize.CrossbowOptimizer;
import dev.weldera.aurora.optimize.CrystalOptimizer;
import dev.weldera.aurora.optimize.ProjectileOptimizer;
import dev.weldera.aurora.shield.ShieldStates;
import dev.weldera.aurora.util.TotemPops;

import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2653;
import net.minecraft.class_2663;
import net.minecraft.class_2668;
import net.minecraft.class_2673;
import net.minecraft.class_2716;
import net.minecraft.class_2739;
import net.minecraft.class_2761;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7439;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin
{
    /**
     * The handler's own class_638 world, read at each call; every hook that uses it returns when
     * it is null.
     */
    @Shadow
    private class_638 field_3699;

    // Game state change: a projectile of ours hit a player.
    @Inject(method = "method_11085", at = @At("HEAD"))
    private void aurora$projectileHitPlayer(class_2668 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Only this one reason from method_11491 reaches the crosshair; every other game state
        // change passes through untouched.
        if (packet.method_11491() == class_2668.field_25651)
            CrosshairAddonsModule.onProjectileHit();
    }

    // Positioned sound: feeds the crosshair, shield-break and mace-smash consumers.
    @Inject(method = "method_11146", at = @At("HEAD"))
    private void aurora$projectileHit(class_2767 packet, CallbackInfo ci)
    {
        // Declared before aurora$consumableSound on the same handler, so these consumers also see
        // sounds that hook later cancels.
        class_6880<class_3414> sound = packet.method_11894();
        aurora$onSound(sound);
        // Each helper checks for null and runs the client check itself, so this hook needs no gate
        // of its own.
        aurora$shieldBreakAt(sound, packet.method_11890(), packet.method_11889(), packet.method_11893());
        aurora$maceSmashAt(sound, packet.method_11890(), packet.method_11889(), packet.method_11893());
    }

    // A shield break sound at a position is handed to ShieldStates with its coordinates.
    private static void aurora$shieldBreakAt(class_6880<class_3414> sound, double x, double y, double z)
    {
        if (sound == null)
            return;
        class_310 mc = class_310.method_1551();
        if (!mc.method_18854())
            return;
        try
        {
            // Only the id path is compared, so any namespace matches; any exception while
            // resolving the holder just skips the report.
            if ("item.shield.break".equals(sound.comp_349().comp_3319().method_12832()))
                ShieldStates.onShieldBreakSound(x, y, z);
        }
        catch (Exception ignored) {}
    }

    // Damage packet: records attacker and victim, and reports hits we dealt to the crosshair.
    @Inject(method = "method_49034", at = @At("HEAD"))
    private void aurora$damageBlame(class_8143 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Both cosmetics receive the same two ids in the same order and are told before the
        // crosshair check below.
        KillEffects.onDamage(packet.comp_1267(), packet.comp_1269());
        MaceEffects.onDamage(packet.comp_1267(), packet.comp_1269());
        class_310 mc = class_310.method_1551();
        // A hit is counted only when comp_1269 is the local player's id and comp_1267 is not; a
        // packet carrying our id in both fields counts nothing.
        if (mc.field_1724 != null && packet.comp_1269() == mc.field_1724.method_5628()
            && packet.comp_1267() != mc.field_1724.method_5628())
            CrosshairAddonsModule.onDamageDealt();
    }

    // Mace smash sounds mark the impact position; the heavy variant is flagged.
    private static void aurora$maceSmashAt(class_6880<class_3414> sound, double x, double y, double z)
    {
        if (sound == null)
            return;
        class_310 mc = class_310.method_1551();
        if (!mc.method_18854())
            return;
        try
        {
            String id = sound.comp_349().comp_3319().method_12832();
            // Only the heavy id sets the flag: "item.mace.smash_ground_heavy" gives onSmash(pos,
            // true), while "item.mace.smash_air" gives onSmash(pos, false).
            boolean heavy = "item.mace.smash_ground_heavy".equals(id);
            if (heavy || "item.mace.smash_ground".equals(id) || "item.mace.smash_air".equals(id))
                MaceEffects.onSmash(new class_243(x, y, z), heavy);
        }
        catch (Exception ignored) {}
    }

    // Entity-anchored sound variant.
    @Inject(method = "method_11125", at = @At("HEAD"))
    private void aurora$projectileHitFromEntity(class_2765 packet, CallbackInfo ci)
    {
        // Feeds only the crosshair consumer; the shield and mace handlers receive only the
        // positioned variant above.
        aurora$onSound(packet.method_11882());
    }

    private static void aurora$onSound(class_6880<class_3414> sound)
    {
        if (sound == null)
            return;
        if (!class_310.method_1551().method_18854())
            return;
        class_2960 id;
        try
        {
            // Resolving the holder can throw, so the id is read inside the try and a failure drops
            // the sound silently.
            id = sound.comp_349().comp_3319();
        }
        catch (Exception ignored)
        {
            return;
        }
        if (id == null)
            return;
        String path = id.method_12832();
        // Exact path match only, so other shield sounds or other namespaces with the same path are
        // treated the same.
        if (path.equals("item.shield.break"))
            CrosshairAddonsModule.onShieldBreak();
    }

    // While the time changer is on, server time updates are dropped.
    @Inject(method = "method_11079", at = @At("HEAD"), cancellable = true)
    private void aurora$holdTime(class_2761 packet, CallbackInfo ci)
    {
        // Not gated by the client check, so the packet is cancelled on every entry while the
        // module is enabled; a missing module drops nothing.
        TimeChangerModule mod = TimeChangerModule.get();
        if (mod != null && mod.isEnabled())
            ci.cancel();
    }

    // Entity status: 35 totem pop, 3 death, 30 shield break.
    @Inject(method = "method_11148", at = @At("HEAD"))
    private void divine$onEntityStatus(class_2663 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Without a world the entity ids in the packet cannot be resolved, so no status is
        // handled.
        if (this.field_3699 == null)
            return;
        byte status = packet.method_11470();
        if (status == 35)
        {
            // Only player entities are handled; a status about any other entity kind is ignored.
            if (packet.method_11469(this.field_3699) instanceof class_1657 player)
                TotemPops.onPop(player.method_5667());
        }
        else if (status == 3)
        {
            if (packet.method_11469(this.field_3699) instanceof class_1657 player)
            {
                // Only null is checked here, not isEnabled, so the module is told of every player
                // death and must decide itself; KillEffects is told regardless.
                AutoTextModule at = AutoTextModule.get();
                if (at != null)
                    at.onPlayerDeath(player);
                KillEffects.onDeath(player);
            }
        }
        else if (status == 30)
        {
            if (packet.method_11469(this.field_3699) instanceof class_1657 player)
                ShieldStates.onShieldBreakStatus(player);
        }
    }

    // Sounds the optimizers already played locally are cancelled.
    @Inject(method = "method_11146", at = @At("HEAD"), cancellable = true)
    private void aurora$consumableSound(class_2767 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        try
        {
            // The first two optimizers get the resolved sound, the projectile one the holder; an
            // exception skips the cancel, so the packet is handled normally.
            class_3414 sound = packet.method_11894().comp_349();
            if (ConsumableOptimizer.suppressesSound(sound)
                || CrossbowOptimizer.suppressesSound(sound)
                || ProjectileOptimizer.suppressesSound(packet.method_11894()))
                ci.cancel();
        }
        catch (Exception ignored) {}
    }

    @Inject(method = "method_11109", at = @At("HEAD"), cancellable = true)
    private void aurora$crossbowSlot(class_2653 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // A cancelled slot update never reaches the inventory.
        if (CrossbowOptimizer.filtersSlotUpdate(packet))
            ci.cancel();
    }

    @Inject(method = "method_11093", at = @At("HEAD"), cancellable = true)
    private void aurora$consumableTracker(class_2739 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // The two tracker filters are asked in order, and the second is skipped once the first has
        // matched.
        if (ConsumableOptimizer.filtersTracker(packet)
            || CrossbowOptimizer.filtersTracker(packet))
            ci.cancel();
    }

    // Status packets about our own player that would stop item use may be swallowed.
    @Inject(method = "method_11148", at = @At("HEAD"), cancellable = true)
    private void aurora$consumableStopUsing(class_2663 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        if (this.field_3699 == null)
            return;
        // Identity comparison with the local player; status packets for any other entity, or ones
        // that resolve to null, are never swallowed.
        if (packet.method_11469(this.field_3699) != class_310.method_1551().field_1724)
            return;
        if (ConsumableOptimizer.swallowsStopUsing(packet.method_11470()))
            ci.cancel();
    }

    // Set when a server explosion's sound was muted, so its particle is skipped too.
    @Unique private boolean aurora$squelchExplosionParticle;

    // Mutes the explosion sound (volume argument) when it was already played or came from our own projectile.
    @ModifyArgs(method = "method_11124", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_638;method_8486(DDDLnet/minecraft/class_3414;Lnet/minecraft/class_3419;FFZ)V"))
    private void aurora$silenceDuplicateBlast(Args args)
    {
        // The first three arguments of the method_8486 call are the doubles x, y and z from its
        // descriptor.
        class_243 at = new class_243(args.get(0), args.get(1), args.get(2));
        // A sound already played locally is muted without setting the flag, so its particle still
        // appears.
        if (Blast.alreadyPlayed(at))
        {
            // Index 5 is the first float after the sound and category arguments in the descriptor.
            args.set(5, 0.0f);
            return;
        }
        // field_1352, field_1351 and field_1350 are passed in the same order the vector was built
        // from arguments 0, 1 and 2.
        if (ProjectileOptimizer.explosionFromServer(at.field_1352, at.field_1351, at.field_1350))
        {
            args.set(5, 0.0f);
            // Read and cleared by aurora$squelchDuplicateGust at the particle call later in this
            // same handler.
            aurora$squelchExplosionParticle = true;
        }
    }

    // Skips the one particle belonging to the explosion whose sound was muted above.
    @Redirect(method = "method_11124", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_638;method_8406(Lnet/minecraft/class_2394;DDDDDD)V"))
    private void aurora$squelchDuplicateGust(class_638 world, class_2394 particle,
                                             double x, double y, double z,
                                             double vx, double vy, double vz)
    {
        if (aurora$squelchExplosionParticle)
        {
            // Cleared at once, so exactly one particle call is skipped per muted explosion.
            aurora$squelchExplosionParticle = false;
            return;
        }
        // Unflagged calls are forwarded with unchanged arguments.
        world.method_8406(particle, x, y, z, vx, vy, vz);
    }

    @Inject(method = "method_11112", at = @At("HEAD"), cancellable = true)
    private void aurora$projectileSpawn(class_2604 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        if (ProjectileOptimizer.swallowsSpawn(packet))
            ci.cancel();
    }

    @Inject(method = "method_11098", at = @At("HEAD"), cancellable = true)
    private void aurora$projectileWorldEvent(class_2673 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Only the value from method_11532 is consulted, not the rest of the packet.
        if (ProjectileOptimizer.swallowsWorldEvent(packet.method_11532()))
            ci.cancel();
    }

    // Removed entities are reported to the crystal optimizer.
    @Inject(method = "method_11095", at = @At("HEAD"))
    private void aurora$ghostCrystalDestroyed(class_2716 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Each id from method_36548 is reported separately, before the handler removes the
        // entities.
        packet.method_36548().forEach(CrystalOptimizer::onEntityRemoved);
    }

    @Inject(method = "method_11136", at = @At("HEAD"))
    private void aurora$anchorOptimizerBlockUpdate(class_2626 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // At HEAD the optimizer sees the server's position and state before the handler applies
        // them.
        AnchorOptimizer.onServerBlockUpdate(packet.method_11309(), packet.method_11308());
    }

    @Inject(method = "method_11136", at = @At("TAIL"))
    private void aurora$anchorBlockUpdate(class_2626 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // At TAIL the prediction runs after the handler has applied the block, and gets the world
        // it was applied to.
        class_638 w = this.field_3699;
        if (w != null)
            AnchorPrediction.onServerBlockUpdate(w, packet.method_11309(), packet.method_11308());
    }

    // Chunk delta updates: each changed block goes through the same handlers as a single block update.
    @Inject(method = "method_11100", at = @At("HEAD"))
    private void aurora$anchorOptimizerDeltaUpdate(class_2637 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Each changed position and state in the delta is passed in turn, at HEAD like the single
        // update.
        packet.method_30621((pos, state) -> AnchorOptimizer.onServerBlockUpdate(pos, state));
    }

    @Inject(method = "method_11100", at = @At("TAIL"))
    private void aurora$anchorDeltaUpdate(class_2637 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        class_638 w = this.field_3699;
        if (w == null)
            return;
        // The local w is captured by the lambda and reused for every entry of the delta.
        packet.method_30621((pos, state) -> AnchorPrediction.onServerBlockUpdate(w, pos, state));
    }

    // Non-overlay game messages are passed to AutoText.
    @Inject(method = "method_43596", at = @At("HEAD"))
    private void divine$autoTextKill(class_7439 packet, CallbackInfo ci)
    {
        if (!class_310.method_1551().method_18854())
            return;
        // Messages with comp_906 true are skipped.
        if (packet.comp_906())
            return;
        AutoTextModule mod = AutoTextModule.get();
        if (mod != null && mod.isEnabled())
            mod.onSystemMessage(packet.comp_763().getString());
    }
}
