/*
 * Holds the ambience settings (toggles, ARGB colors and numeric ranges) and hands their live
 * values to other code through plain getters. Enabling, disabling, any settings change, a world
 * switch or a large chunk jump calls refreshColors, which calls method_23784 on mc.field_1687 and
 * method_3279 on mc.field_1769. Five of the settings also feed a hashed signature. When that
 * signature differs from bakedTextureSig, applyTextureCheck calls mc.method_1521() or puts itself
 * off through textureCheckAt, which onTick polls. bakedTextureSig and textureCheckAt are the state
 * shared between these paths.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.ambience.SkyFogState;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import java.util.Objects;

import net.minecraft.class_638;

public final class AmbienceModule extends dev.weldera.aurora.module.Module {

    /**
     * Set by the constructor to the most recently built instance, so get() returns null until one
     * exists and static callers must handle that null.
     */
    private static AmbienceModule instance;

    public static AmbienceModule get() {
        return instance;
    }

    private final BooleanSetting overworldSky = new BooleanSetting("Overworld Sky", false);
    private final ColorSetting overworldSkyColor = new ColorSetting("Sky Color", 0xFF78A7FF, false);

    private final BooleanSetting skyGradient = new BooleanSetting("Sky Gradient", false);
    private final ColorSetting gradientColor = new ColorSetting("Gradient Color", 0xFFC0D8FF, false);
    private final NumberSetting gradientHeight = new NumberSetting("Gradient Height", 0, 128, 10, 1);
    private final NumberSetting gradientIntensity = new NumberSetting("Gradient Intensity", 1, 64, 16, 1);

    private final BooleanSetting netherSky = new BooleanSetting("Nether Sky", false);
    private final ColorSetting netherColor = new ColorSetting("Nether Color", 0xFF5F0000, false);

    private final BooleanSetting endSky = new BooleanSetting("End Sky", false);
    private final ColorSetting endColor = new ColorSetting("End Color", 0xFF181824, false);

    private final BooleanSetting clouds = new BooleanSetting("Clouds", false);
    private final ColorSetting cloudColor = new ColorSetting("Cloud Color", 0xFFFFFFFF, false);

    private final BooleanSetting stars = new BooleanSetting("Stars", false);
    private final NumberSetting starBrightness = new NumberSetting("Star Brightness", 0, 100, 100, 5);
    private final NumberSetting starCount = new NumberSetting("Star Count", 100, 3000, 1200, 50);
    private final NumberSetting starSize = new NumberSetting("Star Size", 1, 30, 8, 1);
    private final NumberSetting starTwinkle = new NumberSetting("Twinkle", 0, 100, 60, 5);
    private final NumberSetting starTwinkleSpeed = new NumberSetting("Twinkle Speed", 10, 300, 100, 10);
    private final ColorSetting starColor = new ColorSetting("Star Color", 0xFFFFFFFF, false);
    private final BooleanSetting starsInDay = new BooleanSetting("Stars In Daylight", false);

    private final BooleanSetting shootingStars = new BooleanSetting("Shooting Stars", false);
    private final NumberSetting shootingRate = new NumberSetting("Shooting Star Rate", 1, 60, 8, 1);
    private final ColorSetting shootingColor = new ColorSetting("Shooting Star Color", 0xFFFFF2C8, false);

    private final BooleanSetting nebula = new BooleanSetting("Nebula", false);
    private final ColorSetting nebulaColor = new ColorSetting("Nebula Color", 0xFF6E5BFF, false);
    private final ColorSetting nebulaEdgeColor = new ColorSetting("Nebula Edge Color", 0xFF2A6BC9, false);
    private final NumberSetting nebulaOpacity = new NumberSetting("Nebula Opacity", 5, 100, 35, 5);
    private final NumberSetting nebulaWidth = new NumberSetting("Nebula Width", 5, 60, 22, 1);

    private final BooleanSetting aurora = new BooleanSetting("Aurora", false);
    private final ColorSetting auroraColor = new ColorSetting("Aurora Color", 0xFF3BE8B0, false);
    private final ColorSetting auroraTipColor = new ColorSetting("Aurora Tip Color", 0xFF7A5BFF, false);
    private final NumberSetting auroraOpacity = new NumberSetting("Aurora Opacity", 5, 100, 55, 5);
    private final NumberSetting auroraBands = new NumberSetting("Aurora Bands", 1, 10, 5, 1);
    private final NumberSetting auroraHeight = new NumberSetting("Aurora Height", 5, 80, 45, 5);
    private final NumberSetting auroraSpread = new NumberSetting("Aurora Spread", 30, 180, 120, 10);
    private final NumberSetting auroraAltitude = new NumberSetting("Aurora Altitude", 0, 60, 12, 1);
    private final NumberSetting auroraSpeed = new NumberSetting("Aurora Speed", 0, 300, 100, 10);
    private final BooleanSetting auroraNightOnly = new BooleanSetting("Night Only", true);

    private final BooleanSetting water = new BooleanSetting("Water", false);
    private final ColorSetting waterColor = new ColorSetting("Water Color", 0xFF3F76E4, false);

    private final BooleanSetting lava = new BooleanSetting("Lava", false);
    private final ColorSetting lavaColor = new ColorSetting("Lava Color", 0xFFFF5A00, false);

    private final BooleanSetting fire = new BooleanSetting("Fire", false);
    private final ColorSetting fireColor = new ColorSetting("Fire Color", 0xFFFF7F00, false);

    private final BooleanSetting leaves = new BooleanSetting("Leaves", false);
    private final ColorSetting leafColor = new ColorSetting("Leaf Color", 0xFF48B518, false);

    private final BooleanSetting grassBlocks = new BooleanSetting("Grass Blocks", false);
    private final ColorSetting grassBlockColor = new ColorSetting("Grass Block Color", 0xFF91BD59, false);

    private final BooleanSetting shortGrass = new BooleanSetting("Short Grass", false);
    private final ColorSetting shortGrassColor = new ColorSetting("Short Grass Color", 0xFF77AB2F, false);

    private final BooleanSetting tallGrass = new BooleanSetting("Tall Grass", false);
    private final ColorSetting tallGrassColor = new ColorSetting("Tall Grass Color", 0xFF77AB2F, false);

    /**
     * Hash from textureSig that was last applied or recorded; applyTextureCheck compares each new
     * hash against it.
     */
    private int bakedTextureSig;
    /**
     * Time in epoch milliseconds at or after which onTick runs applyTextureCheck; 0 means no check
     * is pending.
     */
    private long textureCheckAt;
    /**
     * World and chunk position from the previous tick; Integer.MIN_VALUE marks that there is no
     * previous position.
     */
    private net.minecraft.class_638 lastWorld;
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;

    public AmbienceModule() {
        super("Ambience", "Recolor sky, water, lava, fire and foliage", Category.RENDER, false);
        instance = this;
        addSettings(
            overworldSky, overworldSkyColor,
            skyGradient, gradientColor, gradientHeight, gradientIntensity,
            netherSky, netherColor,
            endSky, endColor,
            clouds, cloudColor,
            stars, starBrightness, starCount, starSize, starTwinkle, starTwinkleSpeed,
                starColor, starsInDay,
            shootingStars, shootingRate, shootingColor,
            nebula, nebulaColor, nebulaEdgeColor, nebulaOpacity, nebulaWidth,
            aurora, auroraColor, auroraTipColor, auroraOpacity, auroraBands,
                auroraHeight, auroraSpread, auroraAltitude, auroraSpeed, auroraNightOnly,
            water, waterColor,
            lava, lavaColor,
            fire, fireColor,
            leaves, leafColor,
            grassBlocks, grassBlockColor,
            shortGrass, shortGrassColor,
            tallGrass, tallGrassColor
        );
        overworldSky.children(overworldSkyColor);
        skyGradient.children(gradientColor, gradientHeight, gradientIntensity);
        netherSky.children(netherColor);
        endSky.children(endColor);
        clouds.children(cloudColor);
        stars.children(starBrightness, starCount, starSize, starTwinkle, starTwinkleSpeed,
            starColor, starsInDay);
        shootingStars.children(shootingRate, shootingColor);
        nebula.children(nebulaColor, nebulaEdgeColor, nebulaOpacity, nebulaWidth);
        aurora.children(auroraColor, auroraTipColor, auroraOpacity, auroraBands,
            auroraHeight, auroraSpread, auroraAltitude, auroraSpeed, auroraNightOnly);
        water.children(waterColor);
        lava.children(lavaColor);
        fire.children(fireColor);
        leaves.children(leafColor);
        grassBlocks.children(grassBlockColor);
        shortGrass.children(shortGrassColor);
        tallGrass.children(tallGrassColor);
        // Only the top-level toggles are given a tab here; their child settings are not tagged in
        // this constructor.
        overworldSky.tab("Sky"); skyGradient.tab("Sky"); netherSky.tab("Sky");
        endSky.tab("Sky"); clouds.tab("Sky");
        stars.tab("Effects"); aurora.tab("Effects");
        shootingStars.tab("Effects"); nebula.tab("Effects");
        water.tab("World"); lava.tab("World"); fire.tab("World");
        leaves.tab("Foliage"); grassBlocks.tab("Foliage");
        shortGrass.tab("Foliage"); tallGrass.tab("Foliage");
        // Seeds the signature with enabled=false, so every slot is -1 and the hash matches a
        // disabled module; a texture check made while still disabled then returns early.
        bakedTextureSig = textureSig(false);
    }

    /**
     * Every getter reads the setting on each call, so nothing is cached and a changed setting
     * shows up on the next call.
     */
    public boolean overworldSky() { return overworldSky.getValue(); }
    public int overworldSkyRgb() { return overworldSkyColor.getRGB(); }
    public boolean skyGradient() { return skyGradient.getValue(); }
    public int gradientRgb() { return gradientColor.getRGB(); }
    public int gradientHeight() { return gradientHeight.getValueInt(); }
    public int gradientIntensity() { return gradientIntensity.getValueInt(); }
    public boolean netherSky() { return netherSky.getValue(); }
    public int netherRgb() { return netherColor.getRGB(); }
    public boolean endSky() { return endSky.getValue(); }
    public int endRgb() { return endColor.getRGB(); }
    public boolean clouds() { return clouds.getValue(); }
    public int cloudRgb() { return cloudColor.getRGB(); }

    public boolean stars() { return stars.getValue(); }
    /**
     * Scales the 0 to 100 setting to a fraction: 100 gives 1.0 and 35 gives 0.35.
     */
    public float starBrightness() { return (float) starBrightness.getValue() / 100f; }
    public boolean starsInDay() { return starsInDay.getValue(); }
    public int starCount() { return starCount.getValueInt(); }
    public float starSize() { return (float) starSize.getValue(); }
    public double starTwinkle() { return starTwinkle.getValue(); }
    public double starTwinkleSpeed() { return starTwinkleSpeed.getValue(); }
    public int starRgb() { return starColor.getRGB(); }

    public boolean shootingStars() { return shootingStars.getValue(); }
    public double shootingRate() { return shootingRate.getValue(); }
    public int shootingRgb() { return shootingColor.getRGB(); }

    public boolean nebula() { return nebula.getValue(); }
    public int nebulaRgb() { return nebulaColor.getRGB(); }
    public int nebulaEdgeRgb() { return nebulaEdgeColor.getRGB(); }
    public double nebulaOpacity() { return nebulaOpacity.getValue(); }
    public double nebulaWidth() { return nebulaWidth.getValue(); }

    public boolean aurora() { return aurora.getValue(); }
    public int auroraRgb() { return auroraColor.getRGB(); }
    public int auroraTipRgb() { return auroraTipColor.getRGB(); }
    public double auroraOpacity() { return auroraOpacity.getValue(); }
    public int auroraBands() { return auroraBands.getValueInt(); }
    public float auroraHeight() { return (float) auroraHeight.getValue(); }
    public double auroraSpread() { return auroraSpread.getValue(); }
    public double auroraAltitude() { return auroraAltitude.getValue(); }
    public double auroraSpeed() { return auroraSpeed.getValue(); }
    public boolean auroraNightOnly() { return auroraNightOnly.getValue(); }

    public boolean water() { return water.getValue(); }
    public int waterRgb() { return waterColor.getRGB(); }
    public boolean lava() { return lava.getValue(); }
    public int lavaRgb() { return lavaColor.getRGB(); }
    public boolean fire() { return fire.getValue(); }
    public int fireRgb() { return fireColor.getRGB(); }

    public boolean leaves() { return leaves.getValue(); }
    public int leafRgb() { return leafColor.getRGB(); }
    public boolean grassBlocks() { return grassBlocks.getValue(); }
    public int grassBlockRgb() { return grassBlockColor.getRGB(); }
    public boolean shortGrass() { return shortGrass.getValue(); }
    public int shortGrassRgb() { return shortGrassColor.getRGB(); }
    public boolean tallGrass() { return tallGrass.getValue(); }
    public int tallGrassRgb() { return tallGrassColor.getRGB(); }

    @Override
    public void onEnable() {
        // Here the texture check runs at once rather than after the one-second delay used for
        // settings changes.
        refreshColors();
        applyTextureCheck();
    }

    @Override
    public void onDisable() {
        // Resets SkyFogState before the refresh, then runs the texture check so that tints baked
        // while enabled can be compared and dropped.
        SkyFogState.reset();
        refreshColors();
        applyTextureCheck();
    }

    @Override
    public void onSettingsChanged() {
        refreshColors();
        // Puts the texture check off instead of running it now. Each edit, such as dragging a
        // color, pushes the deadline 1000 ms further, so method_1521 is reached only after the
        // settings stay unchanged that long.
        textureCheckAt = System.currentTimeMillis() + 1000;
    }

    @Override
    public void onTick() {
        // Refresh colors after a world change or a long jump across chunks
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Clearing lastWorld means the next tick that finds a world takes the world-change
            // branch and refreshes.
            lastWorld = null;
            lastChunkX = lastChunkZ = Integer.MIN_VALUE;
        } else if (mc.field_1687 != lastWorld) {
            lastWorld = mc.field_1687;
            // Arithmetic shift right by 4 floors the value divided by 16: 35 >> 4 = 2 and -1 >> 4
            // = -1.
            lastChunkX = mc.field_1724.method_31477() >> 4;
            lastChunkZ = mc.field_1724.method_31479() >> 4;
            refreshColors();
        } else {
            int cx = mc.field_1724.method_31477() >> 4;
            int cz = mc.field_1724.method_31479() >> 4;
            // Needs a jump of more than 128 on either axis: going from 0 to 129 refreshes, while 0
            // to 128 does not. The stored position is updated every tick, so only a jump made
            // within a single tick counts, not gradual travel.
            if (Math.abs(cx - lastChunkX) > 128 || Math.abs(cz - lastChunkZ) > 128)
                refreshColors();
            lastChunkX = cx;
            lastChunkZ = cz;
        }
        // A zero deadline means nothing is pending; otherwise the check fires on the first tick at
        // or past it.
        if (textureCheckAt != 0 && System.currentTimeMillis() >= textureCheckAt)
            applyTextureCheck();
    }

    private void refreshColors() {
        // With no world there is nothing to refresh, and field_1769 is not touched either.
        if (mc.field_1687 == null) return;
        mc.field_1687.method_23784();
        if (mc.field_1769 != null) mc.field_1769.method_3279();
    }

    // Texture tints are baked into resources, so a changed signature triggers a resource reload
    private void applyTextureCheck() {
        // Cleared first so that one deadline leads to one run; only the deferral branch at the end
        // sets it again.
        textureCheckAt = 0;
        int sig = textureSig(isEnabled());
        // Equal signatures mean the baked textures already match, so no reload path is taken.
        if (sig == bakedTextureSig) return;
        // During startup the new signature is recorded without a reload, so a change made during
        // startup is taken as already baked and does not cause a later reload.
        if (startupPhase()) {
            bakedTextureSig = sig;
            return;
        }
        // The new signature is stored before mc.method_1521() is called, so the next check
        // compares against it and does not call it again.
        if (mc.method_18506() == null) {
            bakedTextureSig = sig;
            mc.method_1521();
            return;
        }
        // An overlay is already showing, so the check runs again on a later tick.
        textureCheckAt = System.currentTimeMillis();
    }

    private boolean startupPhase() {
        // Counts as startup only when mc.field_1687, mc.field_1755 and mc.method_18506() are all
        // null.
        return mc.field_1687 == null && mc.field_1755 == null && mc.method_18506() == null;
    }

    private int textureSig(boolean enabled) {
        // A slot holds a color only when the module is enabled and that toggle is on, otherwise
        // -1. For example, enabled with only Lava on hashes (-1, -1, -1, lavaRGB, -1). Water,
        // leaves and the sky settings are not part of the hash, so changing them only triggers
        // refreshColors.
        return Objects.hash(
            enabled && grassBlocks.getValue() ? grassBlockColor.getRGB() : -1,
            enabled && shortGrass.getValue() ? shortGrassColor.getRGB() : -1,
            enabled && tallGrass.getValue() ? tallGrassColor.getRGB() : -1,
            enabled && lava.getValue() ? lavaColor.getRGB() : -1,
            enabled && fire.getValue() ? fireColor.getRGB() : -1
        );
    }
}
