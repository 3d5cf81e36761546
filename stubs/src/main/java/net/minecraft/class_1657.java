// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Player: profile, hunger, item cooldowns, abilities and spectator state. */
public abstract class class_1657 extends class_1309 {
    // Reach for attacking and using entities, in blocks.
    private static final double ENTITY_RANGE = 3.0;

    private final GameProfile profile;
    private final class_1702 hungerManager = new class_1702();
    private final Cooldowns cooldowns = new Cooldowns();
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    protected boolean spectator;

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        if (profile != null && profile.id() != null) method_5826(profile.id());
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile == null ? "Player" : profile.name());
    }

    @Override
    protected float eyeHeight() {
        return 1.62f;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public Inventory method_31548() {
        return inventory;
    }

    /** The main hand holds the selected hotbar stack. */
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.selected) : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.main.set(inventory.selected, stack);
        else super.method_5673(slot, stack);
    }

    public class_1702 method_7344() {
        return hungerManager;
    }

    public Cooldowns method_7357() {
        return cooldowns;
    }

    public Abilities method_31549() {
        return abilities;
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }

    /** Creative mode. */
    public boolean method_68878() {
        return abilities.field_7477;
    }

    /** Shows a message to this player; only the local player has a chat to show it in. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    public double method_55754() {
        return ENTITY_RANGE;
    }

    /** Items cooling down after use, with the ticks left. */
    public static class Cooldowns {
        protected final Map<class_1792, Integer> ticksLeft = new HashMap<>();

        public boolean method_7904(class_1799 stack) {
            return ticksLeft.getOrDefault(stack.method_7909(), 0) > 0;
        }
    }

    /** The 36 main slots (hotbar first) and the selected hotbar slot. */
    public static class Inventory {
        final List<class_1799> main = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));
        protected int selected;

        public int method_67532() {
            return selected;
        }

        /** Host: a hotbar key picks the slot. */
        public void select(int slot) {
            if (slot >= 0 && slot < 9) selected = slot;
        }

        public List<class_1799> method_67533() {
            return main;
        }

        public class_1799 method_5438(int slot) {
            return slot >= 0 && slot < main.size() ? main.get(slot) : class_1799.field_8037;
        }
    }

    /** What the player may do. */
    public static class Abilities {
        public boolean field_7477;
    }
}
