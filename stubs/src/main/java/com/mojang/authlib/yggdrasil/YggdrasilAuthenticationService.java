// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

import java.net.Proxy;

/** Makes the services a session uses, all going through the given proxy. */
public class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public UserApiService createUserApiService(String accessToken) {
        return new UserApiService(accessToken);
    }

    public MinecraftSessionService createMinecraftSessionService() {
        return new MinecraftSessionService(proxy);
    }
}
