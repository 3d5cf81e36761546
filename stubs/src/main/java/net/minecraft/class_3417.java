// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Sound events, registered by id; some are handed out as registry entries, as the callers expect. */
public class class_3417 {
    public static final class_3414 field_14627 = register("entity.experience_orb.pickup");
    public static final class_3414 field_14637 = register("entity.experience_bottle.throw");
    public static final class_3414 field_14669 = register("entity.enderman.teleport");
    public static final class_3414 field_14703 = register("entity.wither.spawn");
    public static final class_3414 field_14709 = register("entity.player.levelup");
    public static final class_3414 field_14716 = register("block.portal.trigger");
    public static final class_3414 field_14757 = register("entity.ender_pearl.throw");
    public static final class_3414 field_14767 = register("entity.lingering_potion.throw");
    public static final class_6880.class_6883<class_3414> field_14793 = entry("ui.button.click");
    public static final class_3414 field_14865 = register("entity.lightning_bolt.thunder");
    public static final class_3414 field_14910 = register("entity.splash_potion.throw");
    public static final class_3414 field_14931 = register("entity.blaze.shoot");
    public static final class_6880.class_6883<class_3414> field_15152 = entry("entity.generic.explode");
    public static final class_3414 field_15187 = register("item.crossbow.shoot");
    public static final class_6880.class_6883<class_3414> field_23060 = entry("particle.soul_escape");
    public static final class_3414 field_26980 = register("block.amethyst_block.chime");
    public static final class_3414 field_28033 = register("block.pointed_dripstone.land");
    public static final class_6880.class_6883<class_3414> field_49044 = entry("entity.wind_charge.wind_burst");
    public static final class_3414 field_49045 = register("entity.wind_charge.throw");
    public static final class_3414 field_49784 = register("item.mace.smash_air");
    public static final class_3414 field_49785 = register("item.mace.smash_ground");
    public static final class_3414 field_49924 = register("item.mace.smash_ground_heavy");

    private static class_3414 register(String id) {
        return class_7923.field_41172.add(class_2960.method_60656(id), new class_3414(class_2960.method_60656(id)));
    }

    private static class_6880.class_6883<class_3414> entry(String id) {
        return class_7923.field_41172.entryOf(register(id));
    }
}
