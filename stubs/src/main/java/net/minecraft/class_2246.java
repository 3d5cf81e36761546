// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Block types, registered by id. */
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(walkThrough(settings(0f))));
    public static final class_2248 field_10499 = register("barrier", new class_2248(settings(3600000.8f)));
    public static final class_2248 field_10171 = register("glowstone", new class_2248(settings(0.3f)));
    public static final class_2248 field_23152 = register("respawn_anchor", new class_4969(settings(1200f)));
    public static final class_2248 field_10540 = register("obsidian", new class_2248(settings(1200f)));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(settings(3600000f)));
    public static final class_2248 field_10036 = register("fire", new class_2248(walkThrough(settings(0f))));
    public static final class_2248 field_22089 = register("soul_fire", new class_2248(walkThrough(settings(0f))));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(settings(0.6f)));
    public static final class_2248 field_10479 = register("short_grass", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_10112 = register("fern", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_10128 = register("potted_fern", new class_2248(settings(0.0f)));
    public static final class_2248 field_10424 = register("sugar_cane", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_56562 = register("bush", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_56454 = register("short_dry_grass", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_10214 = register("tall_grass", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_10313 = register("large_fern", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_56563 = register("tall_dry_grass", new class_2248(walkThrough(settings(0.0f))));
    public static final class_2248 field_10503 = register("oak_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_9988 = register("spruce_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_10539 = register("birch_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_10335 = register("jungle_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_10098 = register("acacia_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_10035 = register("dark_oak_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_54714 = register("pale_oak_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_37551 = register("mangrove_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_42731 = register("cherry_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_28673 = register("azalea_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_28674 = register("flowering_azalea_leaves", new class_2248(settings(0.2f)));
    public static final class_2248 field_10597 = register("vine", new class_2248(walkThrough(settings(0.2f))));
    public static final class_2248 field_42750 = register("mangrove_roots", new class_2248(settings(0.7f)));
    public static final class_2248 field_10343 = register("cobweb", new class_2248(walkThrough(settings(4.0f))));

    /** Settings with the given blast resistance. */
    private static class_4970.class_2251 settings(float resistance) {
        // Only blast resistance (and, through walkThrough, collision) is set. Minecraft's block
        // settings also give hardness, sound, map colour and more, none of which these blocks
        // carry.
        class_4970.class_2251 settings = class_4970.class_2251.method_9637();
        settings.resistance = resistance;
        return settings;
    }

    /** Settings of a block without collision. */
    private static class_4970.class_2251 walkThrough(class_4970.class_2251 settings) {
        settings.collidable = false;
        return settings;
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_7923.field_41175.add(class_2960.method_60656(id), block);
    }
}
