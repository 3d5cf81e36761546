/*
 * Extends the GUI draw context in three ways. A scissor stack follows each push and pop, so that
 * GlassContext callers can read the effective clip and the GUI render state. Width, height and
 * entity portrait bounds and scale are rewritten through the matrix while InventoryScale reports
 * scaled rendering. Sprite and texture draws inside container screens are reissued at
 * GuiTweaksModule's inventory alpha and the vanilla call is cancelled.
 */
package dev.weldera.aurora.mixins;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.weldera.aurora.duck.GlassContext;
import dev.weldera.aurora.hud.InventoryScale;
import dev.weldera.aurora.module.modules.GuiTweaksModule;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_11246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_8030;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Tracks a scissor stack, hands the context's GUI render state to the glass
// draw, reports virtual sizes and maps entity-portrait bounds through the
// current matrix while the inventory is rendered scaled, and fades inventory
// textures in container screens.
@Mixin(class_332.class)
public abstract class DrawContextMixin implements GlassContext {

    /**
     * The context's GUI render state, which aurora$guiState returns unchanged.
     */
    @Shadow @Final
    class_11246 field_59826;

    // Last pushed entry is the effective scissor (already intersected with
    // everything below it).
    @Unique
    private final Deque<class_8030> aurora$scissors = new ArrayDeque<>();

    private static final String AURORA$ADD_ENTITY = "addEntity(Lnet/minecraft/client/render/entity/state/EntityRenderState;FLorg/joml/Vector3f;Lorg/joml/Quaternionf;Lorg/joml/Quaternionf;IIII)V";

    @Inject(method = "method_44379", at = @At("TAIL"))
    private void aurora$pushScissor(int x1, int y1, int x2, int y2, CallbackInfo ci) {
        class_332 self = (class_332) (Object) this;
        // Vanilla passes corners, so width and height are the differences. For example,
        // (10,20)-(50,60) becomes a 40 by 40 rect at (10,20), which is then combined with the
        // current matrix through method_65185.
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1)
                .method_65185(self.method_51448());
        class_8030 top = this.aurora$scissors.peekLast();
        if (top != null) {
            // Intersecting with the previous top keeps the rule that the last entry is the whole
            // effective clip. When method_49701 returns null, the method_48248 rect is pushed in
            // its place, so the stack depth still matches the number of pushes.
            class_8030 clipped = rect.method_49701(top);
            rect = clipped != null ? clipped : class_8030.method_48248();
        }
        this.aurora$scissors.addLast(rect);
    }

    @Inject(method = "method_44380", at = @At("TAIL"))
    private void aurora$popScissor(CallbackInfo ci) {
        // Removes exactly one entry per pop. pollLast returns null instead of throwing on an empty
        // deque, so an unmatched pop leaves the stack empty.
        this.aurora$scissors.pollLast();
    }

    // Report the virtual size while the inventory is rendered scaled.
    @Inject(method = "method_51421", at = @At("RETURN"), cancellable = true)
    private void aurora$virtualWidth(CallbackInfoReturnable<Integer> cir) {
        // Wraps the vanilla result: while scaled rendering is active, the real width is replaced
        // by InventoryScale.toVirtualSize of it.
        if (InventoryScale.isRendering()) {
            cir.setReturnValue(InventoryScale.toVirtualSize(cir.getReturnValueI()));
        }
    }

    @Inject(method = "method_51443", at = @At("RETURN"), cancellable = true)
    private void aurora$virtualHeight(CallbackInfoReturnable<Integer> cir) {
        // Same rule for height, so both dimensions report the same virtual space.
        if (InventoryScale.isRendering()) {
            cir.setReturnValue(InventoryScale.toVirtualSize(cir.getReturnValueI()));
        }
    }

    // Map the portrait scissor like any other rect.
    @ModifyVariable(method = "method_70856", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int aurora$entityX1(int x1) { return this.aurora$mapX(x1); }

    /**
     * Int ordinals 0 to 3 pick the four int arguments in order. Ordinals 0 and 2 are x bounds and
     * go through aurora$mapX; 1 and 3 are y bounds and go through aurora$mapY.
     */
    @ModifyVariable(method = "method_70856", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int aurora$entityY1(int y1) { return this.aurora$mapY(y1); }

    @ModifyVariable(method = "method_70856", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int aurora$entityX2(int x2) { return this.aurora$mapX(x2); }

    @ModifyVariable(method = "method_70856", at = @At("HEAD"), argsOnly = true, ordinal = 3)
    private int aurora$entityY2(int y2) { return this.aurora$mapY(y2); }

    // Scale the portrait by the matrix scale while the inventory is rendered
    // scaled.
    @ModifyVariable(method = "method_70856", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float aurora$entityScale(float scale) {
        // Float ordinal 0 counts only float arguments, so it is independent of the int ordinals.
        // Multiplying by m00 means a matrix x scale of 0.5 halves the portrait scale.
        if (!InventoryScale.isRendering()) return scale;
        return scale * ((class_332) (Object) this).method_51448().m00();
    }

    @Unique
    private int aurora$mapX(int x) {
        if (!InventoryScale.isRendering()) return x;
        Matrix3x2fStack m = ((class_332) (Object) this).method_51448();
        // Uses only the diagonal scale and the translation column of the 3x2 matrix. For example,
        // with m00 = 0.5 and m20 = 100, x = 40 maps to round(0.5*40+100) = 120.
        return Math.round(m.m00() * x + m.m20()); // translate + scale only
    }

    @Unique
    private int aurora$mapY(int y) {
        if (!InventoryScale.isRendering()) return y;
        Matrix3x2fStack m = ((class_332) (Object) this).method_51448();
        // Same mapping for y, using m11 and m21. Any m01 or m10 term plays no part.
        return Math.round(m.m11() * y + m.m21());
    }

    @Override
    public class_11246 aurora$guiState() {
        return this.field_59826;
    }

    @Override
    public class_8030 aurora$scissor() {
        // Null when no scissor is active, because peekLast on an empty deque returns null.
        return this.aurora$scissors.peekLast();
    }

    // Draw GUI sprites translucent inside container screens.
    @Inject(
            method = "method_52706",
            at = @At("HEAD"),
            cancellable = true)
    private void aurora$inventoryAlpha(RenderPipeline pipeline, class_2960 sprite, int x, int y,
                                       int width, int height, CallbackInfo ci) {
        float alpha = GuiTweaksModule.inventoryAlpha();
        // An alpha of 1 or more, or any screen that is not a container, leaves the vanilla draw
        // untouched.
        if (alpha >= 1.0F || !aurora$inContainer()) return;
        ((class_332) (Object) this).method_71501(
                pipeline, sprite, x, y, width, height, alpha);
        // Cancelled only after the translucent redraw, so the sprite is drawn exactly once.
        ci.cancel();
    }

    // Same for plain textured quads inside container screens.
    @Inject(
            method = "method_25290",
            at = @At("HEAD"),
            cancellable = true)
    private void aurora$inventoryPanelAlpha(RenderPipeline pipeline, class_2960 texture, int x, int y,
                                            float u, float v, int width, int height,
                                            int textureWidth, int textureHeight, CallbackInfo ci) {
        float alpha = GuiTweaksModule.inventoryAlpha();
        if (alpha >= 1.0F || !aurora$inContainer()) return;
        // Puts alpha in the top byte of an ARGB color with white RGB. For example, alpha 0.5
        // rounds to 128, which gives 0x80FFFFFF.
        int color = (Math.round(alpha * 255.0F) << 24) | 0xFFFFFF;
        ((class_332) (Object) this).method_25291(
                pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, color);
        ci.cancel();
    }

    @Unique
    private static boolean aurora$inContainer() {
        // With no screen open, the current screen is null and fails instanceof, so nothing is
        // faded.
        return class_310.method_1551().field_1755 instanceof class_465;
    }
}
