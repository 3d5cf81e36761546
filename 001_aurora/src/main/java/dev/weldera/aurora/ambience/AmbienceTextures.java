/*
 * Recolors the pixels of selected minecraft-namespace texture images in place, according to
 * AmbienceModule toggles. maybeTint normalizes the texture path, matches it against fixed path
 * sets and, when the matching toggle is on, rewrites every pixel. Lava and fire are tinted by
 * luminance, the grass block side has only its greenish pixels tinted, and the remaining grass
 * textures become grayscale. A weakly keyed map stores a hash of the settings each image was last
 * processed with, so an identical request is skipped.
 */
package dev.weldera.aurora.ambience;

import dev.weldera.aurora.module.modules.AmbienceModule;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class AmbienceTextures {
    /**
     * Entries are compared with the path after normalize has stripped the textures/ prefix and the
     * .png suffix.
     */
    private static final Set<String> LAVA_TEXTURES = Set.of(
        "block/lava_still",
        "block/lava_flow"
    );
    private static final Set<String> FIRE_TEXTURES = Set.of(
        "block/fire_0",
        "block/fire_1",
        "block/soul_fire_0",
        "block/soul_fire_1"
    );
    private static final Set<String> GRASS_BLOCK_TEXTURES = Set.of(
        "block/grass_block_top",
        "block/grass_block_side_overlay"
    );
    private static final Set<String> SHORT_GRASS_TEXTURES = Set.of(
        "block/short_grass",
        "block/fern",
        "block/short_dry_grass",
        "block/bush",
        "block/sugar_cane"
    );
    private static final Set<String> TALL_GRASS_TEXTURES = Set.of(
        "block/tall_grass_bottom",
        "block/tall_grass_top",
        "block/large_fern_bottom",
        "block/large_fern_top",
        "block/tall_dry_grass_bottom",
        "block/tall_dry_grass_top"
    );
    /**
     * Weak keys let an entry disappear once its image is no longer referenced elsewhere. The
     * synchronized wrapper guards each single call, but the get and the later put in maybeTint are
     * separate steps.
     */
    private static final Map<net.minecraft.class_1011, Integer> PROCESSED_SIGNATURES = Collections.synchronizedMap(new WeakHashMap<>());

    private AmbienceTextures() {
    }

    public static void maybeTint(net.minecraft.class_2960 textureId, net.minecraft.class_1011 image) {
        if (textureId == null || image == null) {
            return;
        }

        // Only textures in the minecraft namespace are considered.
        if (!"minecraft".equals(textureId.method_12836())) {
            return;
        }

        AmbienceModule module = AmbienceModule.get();
        if (module == null || !module.isEnabled()) {
            return;
        }

        String path = normalize(textureId.method_12832());
        boolean grassBlockTop = GRASS_BLOCK_TEXTURES.contains(path);
        // The plain side texture is matched on its own because it gets green-selective tinting.
        // The top and the overlay in GRASS_BLOCK_TEXTURES fall into the grayscale branch instead.
        boolean grassBlockSide = "block/grass_block_side".equals(path);
        boolean shortGrass = SHORT_GRASS_TEXTURES.contains(path);
        boolean tallGrass = TALL_GRASS_TEXTURES.contains(path);
        boolean lava = LAVA_TEXTURES.contains(path);
        boolean fire = FIRE_TEXTURES.contains(path);
        if (!grassBlockTop && !grassBlockSide && !shortGrass && !tallGrass && !lava && !fire) {
            return;
        }

        // A recognised texture whose category toggle is off is left unchanged.
        if ((grassBlockTop || grassBlockSide) && !module.grassBlocks()) {
            return;
        }

        if (shortGrass && !module.shortGrass()) {
            return;
        }

        if (tallGrass && !module.tallGrass()) {
            return;
        }

        if (lava && !module.lava()) {
            return;
        }

        if (fire && !module.fire()) {
            return;
        }

        // Combines the path with every toggle and color, so changing any setting produces a
        // different signature and lets the image be processed again.
        int signature = Objects.hash(
            path,
            module.grassBlocks(),
            module.shortGrass(),
            module.tallGrass(),
            module.lava(),
            module.fire(),
            module.grassBlockRgb(),
            module.shortGrassRgb(),
            module.tallGrassRgb(),
            module.lavaRgb(),
            module.fireRgb()
        );
        // Skip images already processed with the current settings
        Integer existing = PROCESSED_SIGNATURES.get(image);
        if (existing != null && existing == signature) {
            return;
        }

        int width = image.method_4307();
        int height = image.method_4323();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.method_61940(x, y);
                // Each path belongs to at most one set, so this chain applies exactly one
                // transform per image. Short grass, tall grass and the grass block top and overlay
                // all reach the final grayscale branch.
                if (lava) {
                    image.method_61941(x, y, tintByLuminance(argb, module.lavaRgb()));
                } else if (fire) {
                    image.method_61941(x, y, tintByLuminance(argb, module.fireRgb()));
                } else if (grassBlockSide) {
                    image.method_61941(x, y, tintGreenDominant(argb, module.grassBlockRgb()));
                } else {
                    image.method_61941(x, y, toGrayscale(argb));
                }
            }
        }

        PROCESSED_SIGNATURES.put(image, signature);
    }

    /**
     * Example: textures/block/fern.png becomes block/fern. Null or blank input yields an empty
     * path, which matches no set.
     */
    private static String normalize(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return "";
        }

        String path = rawPath;
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }

        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - 4);
        }

        return path;
    }

    private static int toGrayscale(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        // The weights 30/59/11 add up to 100, and the +50 rounds to the nearest value. Pure red
        // 255 gives (7650+50)/100 = 77, and pure white stays 255.
        int luminance = (r * 30 + g * 59 + b * 11 + 50) / 100;
        return (a << 24) | (luminance << 16) | (luminance << 8) | luminance;
    }

    private static int tintGreenDominant(int argb, int rgbTint) {
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;

        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int chroma = max - min;

        // A pixel counts as greenish when green is at least 75% of red and no more than 2 below
        // blue. Pixels with chroma under 6 are also returned unchanged. Example: (100,120,60)
        // passes with chroma 60 and is tinted, while (200,140,40) fails because 14000 < 15000.
        boolean isGreenish = g * 100 >= r * 75 && g >= b - 2;
        if (!isGreenish || chroma < 6) {
            return argb;
        }

        return tintByLuminance(argb, rgbTint);
    }

    private static int tintByLuminance(int argb, int rgbTint) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        int luminance = (r * 30 + g * 59 + b * 11 + 50) / 100;

        // Each output channel is the luminance times the tint channel, divided by 255 and rounded;
        // alpha is kept. Example: luminance 128 with a tint red of 255 gives (32640+127)/255 =
        // 128.
        int outR = (luminance * ((rgbTint >>> 16) & 0xFF) + 127) / 255;
        int outG = (luminance * ((rgbTint >>> 8) & 0xFF) + 127) / 255;
        int outB = (luminance * (rgbTint & 0xFF) + 127) / 255;

        return (a << 24) | (outR << 16) | (outG << 8) | outB;
    }
}
