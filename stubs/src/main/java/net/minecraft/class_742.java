// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player as the client sees it; its skin comes from the player list, else the default for its UUID. */
public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_8685 method_52814() {
        class_634 handler = class_310.method_1551().method_1562();
        class_640 entry = handler == null ? null : handler.method_2871(method_5667());
        return entry != null ? entry.method_52810() : class_1068.method_4648(method_5667());
    }
}
