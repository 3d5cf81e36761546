/*
 * Groups the combat prediction toggles into one module and drives their per-tick work. Each public
 * accessor ANDs the module's enabled flag with one setting, except keepVisible, which reads its
 * setting alone. Every tick calls seven optimizer tick routines in a fixed order. A settings
 * change keeps the three anchor styles mutually exclusive and restores or clears state for what
 * was switched off. Disabling the module resets nine optimizer classes regardless of their
 * toggles.
 */
package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.optimize.AnchorOptimizer;
import dev.weldera.aurora.optimize.AnchorPrediction;
import dev.weldera.aurora.optimize.Blast;
import dev.weldera.aurora.optimize.ConsumableOptimizer;
import dev.weldera.aurora.optimize.CrossbowOptimizer;
import dev.weldera.aurora.optimize.CrystalOptimizer;
import dev.weldera.aurora.optimize.CrystalPrediction;
import dev.weldera.aurora.optimize.GhostAnchor;
import dev.weldera.aurora.optimize.Ledger;
import dev.weldera.aurora.optimize.MarlowProtocol;
import dev.weldera.aurora.optimize.ProjectileOptimizer;

/**
 * Client-side optimizers and predictions for crystals, anchors, consumables, crossbows,
 * projectiles and elytra.
 */
public final class OptimizersModule extends dev.weldera.aurora.module.Module {
    private static OptimizersModule instance;

    public static OptimizersModule get() { return instance; }

    /** Informational only: shows whether this server opted out of the optimizers. */
    private final ActionSetting serverState = new ActionSetting("Server", () -> {
        // Both flags are checked first, so a server that refused crystals and consumables gets one
        // combined label instead of only the crystal one.
        boolean crystal = MarlowProtocol.optedOut();
        boolean consume = ConsumableOptimizer.refused();
        if (crystal && consume) return "Both off: this server asked";
        if (crystal) return "Crystals off: this server asked";
        if (consume) return "Consumables off: this server asked";
        return "Allowed here";
    }, () -> {});

    private final BooleanSetting crystals = new BooleanSetting("Crystal optimizer", true);
    private final BooleanSetting keepVisible = new BooleanSetting("Keep entity visible", false);
    private final BooleanSetting anchors = new BooleanSetting("Anchor optimizer", true);
    private final BooleanSetting heroAnchor = new BooleanSetting("Hero anchor optimizer", false);
    private final BooleanSetting cutebowAnchor = new BooleanSetting("Cutebow anchor optimizer", false);
    private final BooleanSetting clientCrystals = new BooleanSetting("Client side crystals", false);
    private final BooleanSetting consumables = new BooleanSetting("Consumable optimizer", false);
    private final BooleanSetting crossbow = new BooleanSetting("Crossbow optimizer", false);
    private final BooleanSetting projectiles = new BooleanSetting("Projectiles optimizer", false);
    private final BooleanSetting elytra = new BooleanSetting("Elytra optimizer", false);

    /** Previous anchor style states, so switching one style on turns the other two off. */
    private boolean anchorWasOn = true, heroWasOn, cutebowWasOn;

    public OptimizersModule() {
        super("Optimizers", "Client-side crystal and anchor prediction", Category.MISC, false);
        instance = this;
        addSettings(serverState, crystals, keepVisible, anchors, heroAnchor, cutebowAnchor,
            clientCrystals, consumables, crossbow, projectiles, elytra);
        // keepVisible is nested under the crystal toggle in the settings tree, but its accessor
        // reads neither that toggle nor the module state.
        crystals.children(keepVisible);
    }

    public boolean crystals() { return isEnabled() && crystals.getValue(); }

    /**
     * Unlike the other accessors, this returns the raw setting even while the module is disabled.
     */
    public boolean keepVisible() { return keepVisible.getValue(); }

    public boolean anchors() { return isEnabled() && anchors.getValue(); }

    public boolean heroAnchors() { return isEnabled() && heroAnchor.getValue(); }

    public boolean cutebowAnchors() { return isEnabled() && cutebowAnchor.getValue(); }

    public boolean clientCrystals() { return isEnabled() && clientCrystals.getValue(); }

    public boolean consumables() { return isEnabled() && consumables.getValue(); }

    public boolean crossbow() { return isEnabled() && crossbow.getValue(); }

    public boolean projectiles() { return isEnabled() && projectiles.getValue(); }

    public boolean elytra() { return isEnabled() && elytra.getValue(); }

    @Override
    public void onTick() {
        // These calls run on every module tick whatever the individual toggles say, with the
        // ledger ticked first.
        Ledger.tick();
        AnchorPrediction.tick();
        GhostAnchor.tick();
        CrossbowOptimizer.tick();
        Blast.tick();
        CrystalPrediction.tick();
        ProjectileOptimizer.tick();
    }

    @Override
    public void onSettingsChanged() {
        // Finds which anchor style was just switched on by comparing each one with its previous
        // value, then turns the other two off. Only the first matching branch runs, checked in the
        // order standard, hero, cutebow. Example: anchors on (anchorWasOn true) and the user
        // enables hero; the first branch fails because anchorWasOn is true, the second fires, and
        // anchors and cutebow become false.
        if (anchors.getValue() && !anchorWasOn) {
            heroAnchor.setValue(false);
            cutebowAnchor.setValue(false);
        } else if (heroAnchor.getValue() && !heroWasOn) {
            anchors.setValue(false);
            cutebowAnchor.setValue(false);
        } else if (cutebowAnchor.getValue() && !cutebowWasOn) {
            anchors.setValue(false);
            heroAnchor.setValue(false);
        }
        // Any style now off has its state restored, whether the user turned it off or the
        // exclusivity step above did; projectile state is cleared when that toggle is off.
        if (!anchors.getValue()) AnchorOptimizer.restoreAll();
        if (!heroAnchor.getValue()) GhostAnchor.restoreAll();
        if (!cutebowAnchor.getValue()) AnchorPrediction.restoreAll();
        if (!projectiles.getValue()) ProjectileOptimizer.clearAll();
        // The snapshot is taken after the exclusivity step. Otherwise the next change would
        // compare against values that were just overridden and could pick the wrong branch.
        anchorWasOn = anchors.getValue();
        heroWasOn = heroAnchor.getValue();
        cutebowWasOn = cutebowAnchor.getValue();
    }

    @Override
    public void onDisable() {
        // Resets every listed optimizer without checking its toggle, because the gated accessors
        // all report false once the module is off.
        AnchorOptimizer.restoreAll();
        GhostAnchor.restoreAll();
        AnchorPrediction.restoreAll();
        ConsumableOptimizer.reset();
        CrossbowOptimizer.reset();
        CrystalPrediction.clearAll();
        CrystalOptimizer.clearAll();
        Blast.clearAll();
        ProjectileOptimizer.clearAll();
    }
}
