/*
 * Moves, scales or hides single vanilla HUD elements by wrapping each element's drawing method in
 * a matrix push at HEAD and a pop at RETURN. GuiTweaksModule.beginPart reports each element's
 * screen footprint and decides whether a push happens. A per-element boolean field carries that
 * decision from the HEAD handler to the matching RETURN handler, so a pop happens only after a
 * push. When a part is hidden in play, the HEAD handler pops what it pushed, cancels, and clears
 * the flag. The survival bars share one outer scope that the health, armor, food and air scopes
 * nest inside. The experience level text and two sprite draws are redirected one call at a time,
 * and the action bar and item name are cancelled outright.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.weldera.aurora.module.modules.CrosshairModule;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import net.minecraft.class_11223;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GUI Tweaks. Applies the per-part transform around each vanilla HUD element
 * and cancels hidden parts at HEAD. Also hosts the custom crosshair and the
 * action bar, item name and hotbar selector hiding.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    /** Vanilla crosshair sprite. */
    @Unique private static final class_2960 DIVINE$CROSSHAIR = class_2960.method_60656("hud/crosshair");

    /**
     * Each of these flags is set at HEAD from the value beginPart returns and is read and reset to
     * false at RETURN. A stale true would pop a matrix that was never pushed for the current draw.
     */
    @Unique private boolean aurora$hotbarPushed;
    @Unique private boolean aurora$healthPushed;
    @Unique private boolean aurora$foodPushed;
    /**
     * Being static, this one flag is shared by every HUD instance rather than held per object.
     */
    @Unique private static boolean aurora$armorPushed; // method_58478 is static
    @Unique private boolean aurora$airPushed;
    @Unique private boolean aurora$mountPushed;

    /**
     * The survival bars folded into one movable part.
     *
     * HEAD pushes, RETURN pops. The health, armor, food and air parts below are
     * drawn inside this scope; their own transforms compose with it.
     */
    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true)
    private void aurora$survivalPush(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // The push comes before any check because aurora$survivalPop pops at RETURN without
        // condition. Every early return below therefore still leaves exactly one entry for it to
        // pop.
        context.method_51448().pushMatrix();
        GuiTweaksModule.Part p = GuiTweaksModule.partOrNull(GuiTweaksModule.Key.SURVIVAL);
        if (p == null) return;
        int w = context.method_51421();
        int h = context.method_51443();
        // Report the footprint before the hidden check, so it is known even while hidden.
        p.reportAnchor(w / 2 - 91, h - 40, 182, 40);
        // When the part is hidden, the push made above is undone here before the draw is
        // cancelled, which keeps the stack balanced.
        if (aurora$isHidden(GuiTweaksModule.Key.SURVIVAL)) { context.method_51448().popMatrix(); ci.cancel(); return; }
        // With a default part, the pushed matrix stays untouched, so the bars draw where vanilla
        // puts them and the pop still matches.
        if (p.isDefault()) return;
        aurora$apply(context, p);
    }

    /**
     * This pop has no condition because it pairs with the push that aurora$survivalPush makes
     * before any of its returns.
     */
    @Inject(method = "method_55805", at = @At("RETURN"))
    private void aurora$survivalPop(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        context.method_51448().popMatrix();
    }

    /**
     * A single place that applies a part's transform to the matrix already pushed on the context.
     */
    @Unique
    private static void aurora$apply(class_332 context, GuiTweaksModule.Part p) {
        p.applyTransform(context);
    }

    /**
     * This pops only when the caller's begin call reported a push, so a part that was never
     * transformed does not unbalance the stack. It then cancels the vanilla draw.
     */
    @Unique
    private static void aurora$cancel(class_332 ctx, CallbackInfo ci, boolean pushed) {
        if (pushed) ctx.method_51448().popMatrix();
        ci.cancel();
    }

    /**
     * Used by every bar wrapper in this class, it passes true as beginPart's last flag. The result
     * tells the caller whether a matrix was pushed and must later be popped.
     */
    @Unique
    private static boolean aurora$begin(class_332 ctx, GuiTweaksModule.Key key, int ax, int ay, int w, int h) {
        return GuiTweaksModule.beginPart(ctx, key, ax, ay, w, h, true);
    }

    /**
     * Both the hidden-in-play check and the transform come from GuiTweaksModule, so this mixin
     * keeps no per-part settings of its own.
     */
    @Unique
    private static boolean aurora$isHidden(GuiTweaksModule.Key key) {
        return GuiTweaksModule.partHiddenInPlay(key);
    }

    /** Hotbar part. */
    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true)
    private void aurora$hotbarHead(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // The hotbar footprint is centred and sits on the bottom edge: 182 wide and 22 tall. On a
        // 480-wide screen it starts at x = 149.
        int w = context.method_51421();
        int h = context.method_51443();
        // begin runs before the hidden check, so the footprint is reported even while the part is
        // hidden. Whatever begin pushed is popped by aurora$cancel.
        aurora$hotbarPushed = aurora$begin(context, GuiTweaksModule.Key.HOTBAR,
            w / 2 - 91, h - 22, 182, 22);
        if (aurora$isHidden(GuiTweaksModule.Key.HOTBAR)) {
            aurora$cancel(context, ci, aurora$hotbarPushed);
            // The flag is reset so that no later RETURN handler pops for a push that was already
            // undone.
            aurora$hotbarPushed = false;
        }
    }

    /** Pops the state {@link #aurora$hotbarHead} pushed. */
    @Inject(method = "method_1759", at = @At("RETURN"))
    private void aurora$hotbarReturn(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // The pop happens only when the HEAD handler left a push in place. The flag is then
        // cleared for the next frame.
        if (aurora$hotbarPushed) {
            context.method_51448().popMatrix();
            aurora$hotbarPushed = false;
        }
    }

    /** Health part, wrapped around its own helper method_37298. */
    @Inject(method = "method_37298", at = @At("HEAD"), cancellable = true)
    private void aurora$healthHead(class_332 context, class_1657 player, int x, int y, int lines,
                                   int regeneratingBar, float maxHealth, int lastHealth, int health, int absorption,
                                   boolean blinking, CallbackInfo ci) {
        int w = context.method_51421();
        int h = context.method_51443();
        // Health sits in the left half, 81 by 10, at h - 39. On a 480 by 270 screen that spans x =
        // 149 to 230 at y = 231.
        aurora$healthPushed = aurora$begin(context, GuiTweaksModule.Key.HEALTH,
            w / 2 - 91, h - 39, 81, 10);
        if (aurora$isHidden(GuiTweaksModule.Key.HEALTH)) {
            aurora$cancel(context, ci, aurora$healthPushed);
            aurora$healthPushed = false;
        }
    }

    /** Pops the state {@link #aurora$healthHead} pushed. */
    @Inject(method = "method_37298", at = @At("RETURN"))
    private void aurora$healthReturn(class_332 context, class_1657 player, int x, int y, int lines,
                                     int regeneratingBar, float maxHealth, int lastHealth, int health, int absorption,
                                     boolean blinking, CallbackInfo ci) {
        if (aurora$healthPushed) {
            context.method_51448().popMatrix();
            aurora$healthPushed = false;
        }
    }

    /** Armor part, wrapped around its own static helper method_58478. */
    @Inject(method = "method_58478", at = @At("HEAD"), cancellable = true)
    private static void aurora$armorHead(class_332 context, class_1657 player, int y, int lines,
                                         int x, int width, CallbackInfo ci) {
        int w = context.method_51421();
        int h = context.method_51443();
        // The armor row is the same size as health but one row higher, at h - 49. The result is
        // kept in the static flag because this injector is static.
        aurora$armorPushed = aurora$begin(context, GuiTweaksModule.Key.ARMOR,
            w / 2 - 91, h - 49, 81, 10);
        if (aurora$isHidden(GuiTweaksModule.Key.ARMOR)) {
            aurora$cancel(context, ci, aurora$armorPushed);
            aurora$armorPushed = false;
        }
    }

    /** Pops the state {@link #aurora$armorHead} pushed. */
    @Inject(method = "method_58478", at = @At("RETURN"))
    private static void aurora$armorReturn(class_332 context, class_1657 player, int y, int lines,
                                           int x, int width, CallbackInfo ci) {
        if (aurora$armorPushed) {
            context.method_51448().popMatrix();
            aurora$armorPushed = false;
        }
    }

    /** Like {@link #aurora$begin}, with beginPart's last flag off. */
    @Unique
    private static boolean aurora$beginLoose(class_332 ctx, GuiTweaksModule.Key key,
                                             int ax, int ay, int w, int h) {
        return GuiTweaksModule.beginPart(ctx, key, ax, ay, w, h, false);
    }

    // Vanilla's y position for the air bubble row.
    @Shadow private int method_65019(int lines, int y) { throw new AssertionError(); }

    /** Air part, wrapped around its own helper method_65022. */
    @Inject(method = "method_65022", at = @At("HEAD"), cancellable = true)
    private void aurora$airHead(class_332 context, class_1657 player, int lines, int y, int right,
                                CallbackInfo ci) {
        // The air row is aligned 81 pixels left of the right edge vanilla passes in. Its y comes
        // from vanilla's own method_65019, so the footprint follows wherever vanilla places the
        // bubble row.
        aurora$airPushed = aurora$begin(context, GuiTweaksModule.Key.AIR, right - 81,
            method_65019(lines, y), 81, 10);
        if (aurora$isHidden(GuiTweaksModule.Key.AIR)) {
            aurora$cancel(context, ci, aurora$airPushed);
            aurora$airPushed = false;
        }
    }

    /**
     * The pop happens only when aurora$airHead left a push in place. The flag is then cleared.
     */
    @Inject(method = "method_65022", at = @At("RETURN"))
    private void aurora$airReturn(class_332 context, class_1657 player, int lines, int y, int right,
                                  CallbackInfo ci) {
        if (aurora$airPushed) {
            context.method_51448().popMatrix();
            aurora$airPushed = false;
        }
    }

    /** Mount health part, wrapped around method_1741. */
    @Inject(method = "method_1741", at = @At("HEAD"), cancellable = true)
    private void aurora$mountHead(class_332 context, CallbackInfo ci) {
        int w = context.method_51421();
        int h = context.method_51443();
        // Mount health uses the same right-half footprint as hunger: x = w / 2 + 10 and y = h -
        // 39. On a 480-wide screen that is x = 250 to 331.
        aurora$mountPushed = aurora$begin(context, GuiTweaksModule.Key.MOUNT,
            w / 2 + 10, h - 39, 81, 10);
        if (aurora$isHidden(GuiTweaksModule.Key.MOUNT)) {
            aurora$cancel(context, ci, aurora$mountPushed);
            aurora$mountPushed = false;
        }
    }

    /**
     * The pop happens only when aurora$mountHead left a push in place. The flag is then cleared.
     */
    @Inject(method = "method_1741", at = @At("RETURN"))
    private void aurora$mountReturn(class_332 context, CallbackInfo ci) {
        if (aurora$mountPushed) {
            context.method_51448().popMatrix();
            aurora$mountPushed = false;
        }
    }

    /** Hunger part, wrapped around its own helper method_58477. */
    @Inject(method = "method_58477", at = @At("HEAD"), cancellable = true)
    private void aurora$foodHead(class_332 context, class_1657 player, int top, int right,
                                 CallbackInfo ci) {
        int w = context.method_51421();
        int h = context.method_51443();
        // Hunger is the mirror of health in the right half. On a 480-wide screen it starts at x =
        // 250, ten pixels right of the centre.
        aurora$foodPushed = aurora$begin(context, GuiTweaksModule.Key.HUNGER,
            w / 2 + 10, h - 39, 81, 10);
        if (aurora$isHidden(GuiTweaksModule.Key.HUNGER)) {
            aurora$cancel(context, ci, aurora$foodPushed);
            aurora$foodPushed = false;
        }
    }

    /** Pops the state {@link #aurora$foodHead} pushed. */
    @Inject(method = "method_58477", at = @At("RETURN"))
    private void aurora$foodReturn(class_332 context, class_1657 player, int top, int right,
                                   CallbackInfo ci) {
        if (aurora$foodPushed) {
            context.method_51448().popMatrix();
            aurora$foodPushed = false;
        }
    }

    /**
     * The experience level text draws inline in method_55805, so the
     * EXPERIENCE part's push/pop wraps just this one call.
     */
    @Redirect(method = "method_55805", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_11223;method_70866(Lnet/minecraft/class_332;Lnet/minecraft/class_327;I)V"))
    private void aurora$experienceLevel(class_332 ctx, class_327 textRenderer, int level) {
        // When the part is hidden, the level text call is skipped, and nothing is pushed that
        // would need a pop.
        if (GuiTweaksModule.partHiddenInPlay(GuiTweaksModule.Key.EXPERIENCE)) return;
        GuiTweaksModule.Part p = GuiTweaksModule.partOrNull(GuiTweaksModule.Key.EXPERIENCE);
        // Because the scope wraps a single call, a local boolean is enough to pair the push with
        // its pop. A null or default part draws with no transform.
        boolean pushed = p != null && !p.isDefault();
        if (pushed) {
            ctx.method_51448().pushMatrix();
            p.applyTransform(ctx);
        }
        // The original static text call is made with the same arguments, inside the transform when
        // one was pushed.
        class_11223.method_70866(ctx, textRenderer, level);
        if (pushed) ctx.method_51448().popMatrix();
    }

    /** Custom Crosshair swaps the crosshair sprite for its own. */
    @Redirect(method = "method_1736", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
    private void divine$customCrosshair(class_332 context, RenderPipeline pipeline, class_2960 sprite,
                                        int x, int y, int width, int height) {
        CrosshairModule mod = CrosshairModule.get();
        // Only the vanilla crosshair sprite is swapped. Every other sprite drawn through this call
        // in method_1736 passes on unchanged, as does the crosshair itself when the module is
        // missing or disabled.
        if (mod != null && mod.isEnabled() && DIVINE$CROSSHAIR.equals(sprite)) {
            mod.render(context);
        } else {
            context.method_52706(pipeline, sprite, x, y, width, height);
        }
    }

    /** Hide Action Bar cancels the overlay's draw. */
    @Inject(method = "method_55800", at = @At("HEAD"), cancellable = true)
    private void divine$hideActionBar(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        GuiTweaksModule mod = GuiTweaksModule.get();
        // A null module means no hiding, so vanilla draws the action bar.
        if (mod != null && mod.hideActionBar()) ci.cancel();
    }

    /** No Item Name suppresses the held item name label. */
    @Inject(method = "method_1749", at = @At("HEAD"), cancellable = true)
    private void divine$noItemName(class_332 context, CallbackInfo ci) {
        GuiTweaksModule mod = GuiTweaksModule.get();
        // A null module leaves the held item name label in place.
        if (mod != null && mod.hideItemName()) ci.cancel();
    }

    /**
     * Hide Hotbar Selector skips the selection sprite draw. The rest of the
     * hotbar still renders.
     */
    @Redirect(method = "method_1759", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"))
    private void divine$hideSelector(class_332 context, RenderPipeline pipeline, class_2960 sprite,
                                     int x, int y, int width, int height) {
        GuiTweaksModule mod = GuiTweaksModule.get();
        // Only the hotbar selection sprite is skipped. Every other sprite this method draws
        // reaches method_52706 with its original arguments.
        if (mod != null && mod.hideSelector() && DIVINE$SELECTION.equals(sprite)) return;
        context.method_52706(pipeline, sprite, x, y, width, height);
    }

    /**
     * Being static final, the sprite identifier is set when the class initialises, so defining it
     * below the method that uses it has no effect.
     */
    @Unique
    private static final class_2960 DIVINE$SELECTION = class_2960.method_60656("hud/hotbar_selection");
}
