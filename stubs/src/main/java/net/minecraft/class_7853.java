// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import com.mojang.authlib.minecraft.UserApiService;

import java.nio.file.Path;

/** Chat signing keys of a session. No key service is reached here, so there are no keys. */
public class class_7853 {
    private final class_320 session;

    private class_7853(class_320 session) {
        this.session = session;
    }

    public static class_7853 method_46532(UserApiService api, class_320 session, Path runDir) {
        return new class_7853(session);
    }

    public class_320 session() {
        return session;
    }
}
