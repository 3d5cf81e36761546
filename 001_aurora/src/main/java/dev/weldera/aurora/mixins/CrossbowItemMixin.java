package dev.weldera.aurora.mixins;

import dev.weldera.aurora.optimize.CrossbowOptimizer;
import dev.weldera.aurora.optimize.ProjectileOptimizer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_9278;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Client-side crossbow charge and shoot handling.
@Mixin(class_1764.class)
public abstract class CrossbowItemMixin {

    // Charge stage state, mirroring vanilla's transient flags.
    @Shadow private boolean field_7937; // loading start sound played
    @Shadow private boolean field_7936; // middle sound played
    // Arrows remaining from the current charge.
    @Unique private int aurora$arrows = -1;

    /**
     * Shadowed so the charge tick can look up the stage sounds for this stack.
     */
    @Shadow
    abstract class_1764.class_9693 method_59976(class_1799 stack);

    /**
     * Shadowed so the projectile optimizer can spawn each bolt through this method, passed as a
     * method reference.
     */
    @Shadow
    protected abstract void method_7763(class_1309 shooter, class_1676 projectile, int index,
                                        float speed, float divergence, float yaw, class_1309 target);

    // Play the shot sounds client-side, one per multishot arrow, then clear
    // the charged payload.
    @Inject(
            method = "method_7836",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1764;method_7777(Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;Lnet/minecraft/class_1268;Lnet/minecraft/class_1799;FFLnet/minecraft/class_1309;)V",
                    shift = At.Shift.AFTER)
    )
    private void aurora$onShoot(class_1937 world, class_1657 user, class_1268 hand,
                                CallbackInfoReturnable<class_1269> cir) {
        // With the optimizer off, nothing here runs and vanilla handles the shot alone.
        if (!CrossbowOptimizer.on() || !(world instanceof class_638)) return;
        class_310 mc = class_310.method_1551();
        // Sounds need both the client world and the local player, so the hook does nothing on a
        // server or before a world is loaded.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        class_1799 stack = user.method_5998(hand);
        // Three sounds with Multishot, otherwise one. Other enchantment levels are not counted.
        int shots = aurora$multishot(stack) ? 3 : 1;
        // one shot sound per bolt, pitched like vanilla's volley
        for (int i = 0; i < shots; i++) {
            mc.field_1687.method_43128(mc.field_1724, user.method_23317(), user.method_23318(),
                    user.method_23321(), class_3417.field_15187, class_3419.field_15248,
                    0.5F, aurora$shotPitch(mc.field_1724.method_59922(), i));
            // Each sound played is reported to the optimizer so it can track it.
            CrossbowOptimizer.played(class_3417.field_15187);
        }

        // This runs just after the shoot call, so aurora$clientBolts has already read the payload.
        stack.method_57379(class_9334.field_49649,
                class_9278.field_49298);
        CrossbowOptimizer.onShoot();
    }

    // Bolt spawn on the client world goes through the projectile optimizer
    // instead of vanilla.
    @Inject(method = "method_7777", at = @At("HEAD"), cancellable = true)
    private void aurora$clientBolts(class_1937 world, class_1309 shooter, class_1268 hand, class_1799 stack,
                                    float speed, float divergence, class_1309 target,
                                    CallbackInfo ci) {
        // Only client worlds with the projectile optimizer on are handled here. Anything else
        // falls through to vanilla.
        if (!(world instanceof class_638 clientWorld) || !ProjectileOptimizer.on()) return;
        class_9278 charged = stack.method_58695(
                class_9334.field_49649, class_9278.field_49298);
        // An empty or missing payload spawns nothing, but the cancel below still runs, so vanilla
        // never spawns bolts on the client world.
        if (charged != null && !charged.method_57437().isEmpty()) {
            // Only a player shooter is marked local.
            boolean local = shooter instanceof class_1657;
            ProjectileOptimizer.shootAll(clientWorld, shooter, hand, stack,
                    charged.method_57437(), speed, divergence, local, target, this::method_7763);
        }
        ci.cancel();
    }

    // Stop the draw from starting while the current charge has no arrows left.
    @Inject(method = "method_7836",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_1657;method_6019(Lnet/minecraft/class_1268;)V"),
            cancellable = true)
    private void aurora$onBeginDraw(class_1937 world, class_1657 user, class_1268 hand,
                                    CallbackInfoReturnable<class_1269> cir) {
        if (!CrossbowOptimizer.on() || !(world instanceof class_638)) return;
        // A value of 0 means the last charge took the last arrow, so the draw is refused while the
        // server's view may still lag (the optimizer's hold). The initial -1 never blocks.
        if (aurora$arrows == 0 && CrossbowOptimizer.holding()) cir.setReturnValue(class_1269.field_5814);
    }

    // Re-implement the charge tick on the client: stage sounds and arrow loading.
    @Inject(method = "method_7852", at = @At("HEAD"), cancellable = true)
    private void aurora$draw(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks,
                             CallbackInfo ci) {
        if (!CrossbowOptimizer.on() || !(world instanceof class_638)) return;
        class_310 mc = class_310.method_1551();
        class_638 clientWorld = mc.field_1687;
        class_746 player = mc.field_1724;
        if (clientWorld == null || player == null) return;

        class_1764.class_9693 sounds = this.method_59976(stack);
        // Pull is the fraction of the full charge time elapsed. For example, 5 ticks used of a
        // 25-tick charge gives 0.2.
        float pull = (float) (stack.method_7935(user) - remainingUseTicks)
                / class_1764.method_7775(stack, user);
        // Falling below 0.2 re-arms both stage flags, so a fresh draw plays the stage sounds
        // again.
        if (pull < 0.2F) {
            this.field_7937 = false;
            this.field_7936 = false;
        }
        // Each stage sound plays once per draw. Its flag is set before playing so later ticks skip
        // it.
        if (pull >= 0.2F && !this.field_7937) {
            this.field_7937 = true;
            sounds.comp_2673().ifPresent(s ->
                    aurora$play(clientWorld, player, user, s.comp_349(), 0.5F, 1.0F));
        }
        if (pull >= 0.5F && !this.field_7936) {
            this.field_7936 = true;
            sounds.comp_2674().ifPresent(s ->
                    aurora$play(clientWorld, player, user, s.comp_349(), 0.5F, 1.0F));
        }
        // Loading happens only once the pull is full and the crossbow is not already charged, so a
        // held full draw loads once.
        if (pull >= 1.0F && !class_1764.method_7781(stack)) {
            if (aurora$load(user, stack)) {
                // One arrow is counted as spent by this load.
                this.aurora$arrows = CrossbowOptimizer.arrowCount() - 1;
                sounds.comp_2675().ifPresent(s ->
                        aurora$play(clientWorld, player, user, s.comp_349(), 1.0F,
                                1.0F / (clientWorld.method_8409().method_43057() * 0.5F + 1.0F) + 0.2F));
            }
        }
        // Vanilla's charge tick is skipped in the client world while the optimizer is on,
        // including the early return above when no world is loaded.
        ci.cancel();
    }

    @Unique
    private static void aurora$play(class_638 world, class_746 self,
                                    class_1309 at, class_3414 sound,
                                    float volume, float pitch) {
        // Played at the entity's position with the local player as the source, and reported to the
        // optimizer.
        world.method_43128(self, at.method_23317(), at.method_23318(),
                at.method_23321(), sound, class_3419.field_15248, volume, pitch);
        CrossbowOptimizer.played(sound);
    }

    /**
     * Load the charged arrows into the crossbow. Returns true only if
     * something actually loaded.
     */
    @Unique
    private static boolean aurora$load(class_1309 shooter, class_1799 crossbow) {
        List<class_1799> loaded = RangedWeaponItemInvoker.aurora$load(
                crossbow, shooter.method_18808(crossbow), shooter);
        // When nothing is loaded, the component is left alone and the draw stays uncharged.
        if (loaded.isEmpty()) return false;
        crossbow.method_57379(class_9334.field_49649,
                class_9278.method_57441(loaded));
        return true;
    }

    /** True when the crossbow has Multishot, which fires three bolts. */
    @Unique
    private static boolean aurora$multishot(class_1799 stack) {
        // An empty stack counts as having no Multishot.
        if (stack.method_7960()) return false;
        for (Object2IntMap.Entry<class_6880<class_1887>> e
                : stack.method_58657().method_57539()) {
            if (e.getKey().method_40225(class_1893.field_9108)) {
                // Returns at the first Multishot entry. Level 0 counts as absent.
                return e.getIntValue() > 0;
            }
        }
        return false;
    }

    /** Vanilla multishot volley pitch for shot {@code index} (0, 1, 2). */
    @Unique
    private static float aurora$shotPitch(class_5819 random, int index) {
        // The first bolt is always at pitch 1.0. Odd indexes get the higher base (0.63) and even
        // ones the lower (0.43). For example, index 1 with a random value of 0.5 gives 1/2.05+0.63
        // ≈ 1.118.
        if (index == 0) return 1.0F;
        float base = (index & 1) == 1 ? 0.63F : 0.43F;
        return 1.0F / (random.method_43057() * 0.5F + 1.8F) + base;
    }
}
