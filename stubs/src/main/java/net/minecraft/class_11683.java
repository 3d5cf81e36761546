// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;

import org.joml.Quaternionf;

/** The game's command queue. Nothing is drawn here, so submissions are dropped. */
public class class_11683 implements class_11659 {
    /**
     * The order is ignored: every slot gets this same queue, whereas the game hands out a separate
     * batching queue for each order slot.
     */
    @Override
    public class_11785 method_73529(int order) {
        return this;
    }

    @Override
    public <S> void method_73490(class_3879<? super S> model, S state, class_4587 pose, class_1921 layer, int light,
                                 int overlay, int color, class_1058 sprite, int outlineColor, class_11792 crumb) {
    }

    @Override
    public void method_73494(class_630 part, class_4587 pose, class_1921 layer, int light, int overlay,
                             class_1058 sprite, boolean sheeted, boolean outline, int color, class_11792 crumb,
                             int outlineColor) {
    }

    @Override
    public void method_73484(class_4587 pose, class_1921 layer, class_1087 model, float r, float g, float b,
                             int light, int overlay, int outlineColor) {
    }

    @Override
    public void method_73480(class_4587 pose, class_811 context, int light, int overlay, int outlineColor,
                             int[] tintLayers, List<class_777> quads, class_1921 layer, class_10444.class_10445 foil) {
    }

    @Override
    public void method_73479(class_4587 pose, float radius, List<class_10017.class_11680> pieces) {
    }

    @Override
    public void method_73482(class_4587 pose, class_243 offset, int sideways, class_2561 name, boolean hit, int light,
                             double distance, class_12075 camera) {
    }

    @Override
    public void method_73478(class_4587 pose, float x, float y, class_5481 text, boolean dropShadow,
                             class_327.class_6415 mode, int light, int color, int background, int outlineColor) {
    }

    @Override
    public void method_73488(class_4587 pose, class_10017 state, Quaternionf rotation) {
    }

    @Override
    public void method_73486(class_4587 pose, class_10017.class_10018 leash) {
    }

    @Override
    public void method_73481(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor) {
    }

    @Override
    public void method_73485(class_4587 pose, class_11791 state) {
    }

    @Override
    public void method_73483(class_4587 pose, class_1921 layer, class_11659.class_11660 renderer) {
    }

    @Override
    public void method_74315(class_11659.class_11947 renderer) {
    }

    /** Block-breaking overlay of a submission. */
    public static class class_11792 {
    }
}
