// Stand-in for authlib (not served by any registry here): only what Aurora calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.Property;

import java.util.List;
import java.util.UUID;

/** A player's id, name and profile properties. */
public record GameProfile(UUID id, String name, List<Property> properties) {
    public GameProfile {
        properties = properties == null ? List.of() : List.copyOf(properties);
    }

    public GameProfile(UUID id, String name) {
        this(id, name, List.of());
    }
}
