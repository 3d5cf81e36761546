// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The local player. */
public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** The local player's messages go to the chat; overlay ones (the action bar) are not kept here. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (!overlay) class_310.method_1551().field_1705.method_1743().method_1812(message);
    }
}
