// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib.minecraft;

/** The account services reached with a session's access token. */
public class UserApiService {
    /** The service of a session that has no token. */
    public static final UserApiService OFFLINE = new UserApiService(null);

    private final String accessToken;

    public UserApiService(String accessToken) {
        this.accessToken = accessToken;
    }

    public String accessToken() {
        return accessToken;
    }
}
