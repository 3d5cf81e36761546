// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player list (tab) entry: profile, latency and skin. */
public class class_640 {
    private final GameProfile profile;
    private class_8685 skin;

    public class_640(GameProfile profile) {
        this.profile = profile;
        this.skin = class_1068.method_4648(profile.id());
    }

    public GameProfile method_2966() {
        return profile;
    }

    /** Latency in ms. */
    public int method_2959() {
        return 0;
    }

    public class_8685 method_52810() {
        return skin;
    }
}
