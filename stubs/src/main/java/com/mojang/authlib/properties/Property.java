// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib.properties;

/** A signed profile property such as "textures"; the signature may be null. */
public record Property(String name, String value, String signature) {
}
