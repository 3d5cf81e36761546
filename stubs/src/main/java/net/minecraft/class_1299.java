// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.function.BiFunction;

/** Entity type: a name, a size and a way to make one. */
public class class_1299<T extends class_1297> {
    public static final class_1299<class_1511> field_6110 = new class_1299<>("end_crystal", 2.0f, 2.0f, class_1511::new);
    public static final class_1299<class_1665> field_6122 = new class_1299<>("arrow", 0.5f, 0.5f, class_1665::new);
    public static final class_1299<class_1665> field_6135 = new class_1299<>("spectral_arrow", 0.5f, 0.5f, class_1665::new);

    // Types of the entities the stand-ins make themselves; the code never names them.
    static final class_1299<class_1657> PLAYER = new class_1299<>("player", 0.6f, 1.8f, null);
    static final class_1299<class_1684> ENDER_PEARL = new class_1299<>("ender_pearl", 0.25f, 0.25f, null);
    static final class_1299<class_1683> EXPERIENCE_BOTTLE = new class_1299<>("experience_bottle", 0.25f, 0.25f, null);
    static final class_1299<class_1686> SPLASH_POTION = new class_1299<>("splash_potion", 0.25f, 0.25f, null);
    static final class_1299<class_1686> LINGERING_POTION = new class_1299<>("lingering_potion", 0.25f, 0.25f, null);
    static final class_1299<class_8956> WIND_CHARGE = new class_1299<>("wind_charge", 0.3125f, 0.3125f, null);

    private final String name;
    private final float width;
    private final float height;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String name, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    float width() { return width; }
    float height() { return height; }

    /** A new entity of this type, or null where the type has no plain constructor. */
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory == null ? null : factory.apply(this, world);
    }

    @Override
    public String toString() {
        return name;
    }
}
