// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Item types, registered by id. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792());
    public static final class_1792 field_8255 = register("shield", new class_1792(336, 0.0));
    public static final class_1792 field_8801 = register("glowstone", new class_1747(class_2246.field_10171));
    public static final class_1792 field_23141 = register("respawn_anchor", new class_1747(class_2246.field_23152));
    /**
     * Wind charge, end crystal, ender eye, snowball, firework rocket and egg are plain items in
     * this stub, so a type check for their own item classes fails, unlike in Minecraft, which
     * gives each of them its own item class.
     */
    public static final class_1792 field_49098 = register("wind_charge", new class_1792());
    public static final class_1792 field_49814 = register("mace", new class_1792(500, 5.0));
    public static final class_1792 field_8058 = register("diamond_chestplate", new class_1792(528, 0.0));
    public static final class_1792 field_8107 = register("arrow", new class_1744());
    public static final class_1792 field_8150 = register("lingering_potion", new class_1803());
    public static final class_1792 field_8287 = register("experience_bottle", new class_1779());
    public static final class_1792 field_8288 = register("totem_of_undying", new class_1792());
    public static final class_1792 field_8301 = register("end_crystal", new class_1792());
    public static final class_1792 field_8399 = register("crossbow", new class_1764());
    public static final class_1792 field_8436 = register("splash_potion", new class_1828());
    public static final class_1792 field_8449 = register("ender_eye", new class_1792());
    public static final class_1792 field_8543 = register("snowball", new class_1792());
    public static final class_1792 field_8575 = register("golden_apple", new class_1792().food(4, 9.6f));
    public static final class_1792 field_8634 = register("ender_pearl", new class_1776());
    public static final class_1792 field_8639 = register("firework_rocket", new class_1792());
    public static final class_1792 field_8803 = register("egg", new class_1792());
    public static final class_1792 field_8833 = register("elytra", new class_1792(432, 0.0));

    private static class_1792 register(String id, class_1792 item) {
        return class_7923.field_41178.add(class_2960.method_60656(id), item);
    }
}
