// Stand-in for Minecraft's blaze3d renderer (not served by any registry here): only what Aurora calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_12137;

/** One sampler per filter mode, made on first use. */
public class SamplerCache {
    private final Map<FilterMode, class_12137> samplers = new EnumMap<>(FilterMode.class);

    public class_12137 method_75294(FilterMode filter) {
        return samplers.computeIfAbsent(filter, f -> new class_12137());
    }
}
