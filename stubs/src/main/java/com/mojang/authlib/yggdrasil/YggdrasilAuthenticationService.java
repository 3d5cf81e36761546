// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.UserApiService;

import java.net.Proxy;

/** Makes the services a session uses. */
public class YggdrasilAuthenticationService {
    public YggdrasilAuthenticationService(Proxy proxy) {
    }

    public UserApiService createUserApiService(String accessToken) {
        return new UserApiService(accessToken);
    }
}
