/*
 * Sorts a client world (class_638) into one of four sky categories and exposes boolean checks for
 * them, which AmbienceColors.resolveFogRgb uses to choose fog settings. Because OTHER counts as
 * overworld-like, null and unrecognised worlds get overworld treatment.
 */
package dev.weldera.aurora.ambience;

public final class AmbienceDimensions {
    private AmbienceDimensions() {
    }

    private enum SkyCategory {
        OVERWORLD,
        NETHER,
        END,
        OTHER
    }

    public static boolean isOverworldLike(net.minecraft.class_638 world) {
        SkyCategory category = categoryOf(world);
        return category == SkyCategory.OVERWORLD || category == SkyCategory.OTHER;
    }

    public static boolean isNether(net.minecraft.class_638 world) {
        return categoryOf(world) == SkyCategory.NETHER;
    }

    public static boolean isEnd(net.minecraft.class_638 world) {
        return categoryOf(world) == SkyCategory.END;
    }

    /**
     * Exact matches of method_27983 against three class_1937 keys are checked first. Only a world
     * matching none of them is judged by the comp_642 flag and then the comp_643 flag, so a world
     * with both flags set becomes OVERWORLD.
     */
    private static SkyCategory categoryOf(net.minecraft.class_638 world) {
        if (world == null) {
            return SkyCategory.OTHER;
        }

        if (net.minecraft.class_1937.field_25179.equals(world.method_27983())) {
            return SkyCategory.OVERWORLD;
        }
        if (net.minecraft.class_1937.field_25180.equals(world.method_27983())) {
            return SkyCategory.NETHER;
        }
        if (net.minecraft.class_1937.field_25181.equals(world.method_27983())) {
            return SkyCategory.END;
        }

        // Unknown dimensions fall back to their dimension type flags
        if (world.method_8597().comp_642()) {
            return SkyCategory.OVERWORLD;
        }
        if (world.method_8597().comp_643()) {
            return SkyCategory.NETHER;
        }
        return SkyCategory.OTHER;
    }
}
