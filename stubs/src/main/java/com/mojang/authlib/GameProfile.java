// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib;

public class GameProfile {
}
