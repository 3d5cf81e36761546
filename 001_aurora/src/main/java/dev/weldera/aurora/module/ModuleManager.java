/*
 * Owns the fixed list of feature modules and drives them each client tick and each HUD frame. The
 * constructor registers every module and records the spawn position of each draggable one. onTick
 * first turns newly pressed bind keys into toggles, saving the config if anything changed, and
 * then ticks the enabled modules. onHudRender wraps all drawing in the global HUD font scale and
 * sends each enabled module through renderOne. renderOne undoes that scale for UnscaledHud modules
 * and adds an anchored per-element scale for resized DraggableHud elements.
 */
package dev.weldera.aurora.module;

import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.gui.HudScale;
import dev.weldera.aurora.gui.ToggleDisplay;
import dev.weldera.aurora.module.modules.AmbienceModule;
import dev.weldera.aurora.module.modules.AntiAltModule;
import dev.weldera.aurora.module.modules.ArmorHudModule;
import dev.weldera.aurora.module.modules.AutoTextModule;
import dev.weldera.aurora.module.modules.BlockOverlayModule;
import dev.weldera.aurora.module.modules.ChatModule;
import dev.weldera.aurora.module.modules.CleanViewModule;
import dev.weldera.aurora.module.modules.CobwebModule;
import dev.weldera.aurora.module.modules.CoordsHudModule;
import dev.weldera.aurora.module.modules.CpsHudModule;
import dev.weldera.aurora.module.modules.CrossbowTweaksModule;
import dev.weldera.aurora.module.modules.CrosshairAddonsModule;
import dev.weldera.aurora.module.modules.CrosshairModule;
import dev.weldera.aurora.module.modules.DamageTintModule;
import dev.weldera.aurora.module.modules.DiscordRpcModule;
import dev.weldera.aurora.module.modules.EmotesModule;
import dev.weldera.aurora.module.modules.FpsHudModule;
import dev.weldera.aurora.module.modules.FullBrightModule;
import dev.weldera.aurora.module.modules.GuiTweaksModule;
import dev.weldera.aurora.module.modules.HandTweaksModule;
import dev.weldera.aurora.module.modules.HideArmorModule;
import dev.weldera.aurora.module.modules.HidePlayerModelModule;
import dev.weldera.aurora.module.modules.HitboxesModule;
import dev.weldera.aurora.module.modules.KeystrokesModule;
import dev.weldera.aurora.module.modules.MotionBlurModule;
import dev.weldera.aurora.module.modules.MusicPlayerModule;
import dev.weldera.aurora.module.modules.NameplatesModule;
import dev.weldera.aurora.module.modules.OldLightingModule;
import dev.weldera.aurora.module.modules.OptimizersModule;
import dev.weldera.aurora.module.modules.PingHudModule;
import dev.weldera.aurora.module.modules.PotionHudModule;
import dev.weldera.aurora.module.modules.PresetsModule;
import dev.weldera.aurora.module.modules.RendersModule;
import dev.weldera.aurora.module.modules.SaturationOverlayModule;
import dev.weldera.aurora.module.modules.ScreenshotModule;
import dev.weldera.aurora.module.modules.ShieldTweaksModule;
import dev.weldera.aurora.module.modules.SprintModule;
import dev.weldera.aurora.module.modules.TierTaggerModule;
import dev.weldera.aurora.module.modules.TimeChangerModule;
import dev.weldera.aurora.module.modules.TotemCounterModule;
import dev.weldera.aurora.module.modules.TotemTweaksModule;
import dev.weldera.aurora.module.modules.TransparentPlayersModule;
import dev.weldera.aurora.module.modules.WatermarkModule;
import dev.weldera.aurora.module.modules.WeatherChangerModule;
import dev.weldera.aurora.module.modules.ZoomModule;
import dev.weldera.aurora.util.KeyUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class ModuleManager {
    /**
     * Registration order is the order modules are ticked and rendered, and the order getModules
     * returns them in.
     */
    private final List<Module> modules = new ArrayList<>();
    /**
     * Bind keys that were down at the end of the previous handleToggleKeys call, used to fire a
     * toggle only on the press itself and not every tick the key is held.
     */
    private final Set<Integer> heldToggleKeys = new HashSet<>();

    public ModuleManager() {
        modules.add(new DamageTintModule());
        modules.add(new HideArmorModule());
        modules.add(new CleanViewModule());
        modules.add(new CrosshairModule());
        modules.add(new CrosshairAddonsModule());
        modules.add(new CrossbowTweaksModule());
        modules.add(new TransparentPlayersModule());
        modules.add(new RendersModule());
        modules.add(new HandTweaksModule());
        modules.add(new NameplatesModule());
        modules.add(new TierTaggerModule());
        modules.add(new CobwebModule());
        modules.add(new HitboxesModule());
        modules.add(new BlockOverlayModule());
        modules.add(new KeystrokesModule());
        modules.add(new TotemCounterModule());
        modules.add(new FpsHudModule());
        modules.add(new CpsHudModule());
        modules.add(new SprintModule());
        modules.add(new CoordsHudModule());
        modules.add(new PingHudModule());
        modules.add(new PotionHudModule());
        modules.add(new FullBrightModule());
        modules.add(new TimeChangerModule());
        modules.add(new WeatherChangerModule());
        modules.add(new AmbienceModule());
        modules.add(new ScreenshotModule());
        modules.add(new TotemTweaksModule());
        modules.add(new OptimizersModule());
        modules.add(new DiscordRpcModule());
        modules.add(new MotionBlurModule());
        modules.add(new OldLightingModule());
        modules.add(new ArmorHudModule());
        modules.add(new GuiTweaksModule());
        modules.add(new AntiAltModule());
        modules.add(new ChatModule());
        modules.add(new HidePlayerModelModule());
        modules.add(new AutoTextModule());
        modules.add(new ZoomModule());
        modules.add(new EmotesModule());
        modules.add(new WatermarkModule());
        modules.add(new MusicPlayerModule());
        modules.add(new ShieldTweaksModule());
        modules.add(new SaturationOverlayModule());
        modules.add(new PresetsModule());

        // Remember each element's spawn position so editor "reset" can home it.
        for (Module m : modules) {
            // Runs after every module exists. rememberHome keeps only the first position recorded
            // for a key, so this sets the position that the editor's reset restores.
            if (m instanceof DraggableHud hud) hud.rememberHome();
        }
    }

    public void onTick() {
        // Toggle keys are handled before the loop below, so a module switched on by its bind
        // already gets its onTick in the same call.
        handleToggleKeys();
        for (Module module : modules) {
            if (module.isEnabled()) {
                module.onTick();
            }
        }
    }

    private void handleToggleKeys() {
        Set<Integer> downNow = new HashSet<>();
        for (Module module : modules) {
            int key = module.getToggleKey().getKey();
            // A key code of -1 means the module has no bind and is skipped.
            if (key == -1) continue;
            if (KeyUtil.isKeyPressed(key)) downNow.add(key);
        }
        // Don't fire bind toggles while a screen is open, so typing in chat or a
        // text box can't flip modules.
        boolean blocked = class_310.method_1551().field_1755 != null;
        // When a screen is open no toggle fires, but the held set below is still refreshed. A key
        // pressed while a screen was open therefore counts as held and does not toggle when the
        // screen closes, until it is released and pressed again.
        boolean changed = false;
        for (Module module : modules) {
            if (blocked) break;
            int key = module.getToggleKey().getKey();
            // heldToggleKeys is only updated after this loop, so two modules bound to the same key
            // both toggle on a single press.
            if (key != -1 && downNow.contains(key) && !heldToggleKeys.contains(key)) {
                module.toggle();
                ToggleDisplay.push(module.getName(), module.isEnabled());
                changed = true;
            }
        }
        // Together these two calls leave heldToggleKeys equal to downNow. Example: held {65, 70},
        // down now {70, 80}: retainAll gives {70}, addAll gives {70, 80}, and 65 counts as
        // released.
        heldToggleKeys.retainAll(downNow);
        heldToggleKeys.addAll(downNow);
        // Persist any on/off change made by pressing a module's keybind, so it
        // survives a restart.
        if (changed) dev.weldera.aurora.config.ConfigManager.save();
    }

    public void onHudRender(class_332 ctx) {
        // Run each module's HUD at the user's HUD Font scale.
        HudScale.push(ctx);
        // The pop sits in finally so the global scale push is always balanced, even if a module
        // throws during rendering.
        try {
            for (Module module : modules) {
                if (!module.isEnabled()) continue;
                renderOne(module, ctx);
            }
        } finally {
            HudScale.pop(ctx);
        }
    }

    /**
     * Render one enabled module's HUD while preserving each element's own size. The base
     * {@link HudScale} already wraps this in a global HUD-Font scale, so modules
     * implementing {@link UnscaledHud} run with that cancelled out. Remaining scalable
     * elements get an extra per-element scale wrap when their scale isn't 1.
     */
    public void renderOne(Module module, class_332 ctx) {
        // The hidden check comes before both the unscaled and scaled paths, so a hidden element is
        // skipped by all of them outside the editor.
        if (module instanceof DraggableHud hud) {
            // Hidden elements are skipped except in the editor.
            if (hud.hudHidden() && !editing()) return;
        }
        if (module instanceof UnscaledHud) {
            // Pops the global scale that onHudRender pushed so the module draws at native size.
            // The push in finally restores it, so the outer pop in onHudRender still matches.
            HudScale.pop(ctx);
            try {
                module.onHudRender(ctx);
            } finally {
                HudScale.push(ctx);
            }
            return;
        }
        // Independently resizable HUD: render it at its saved per-element scale,
        // growing around its draggable anchor so it lands where the editor put it.
        if (module instanceof DraggableHud hud && hud.hudScalable()
                && !hud.scalesItself() && hud.getHudScale() != 1.0f) {
            // Translating to the anchor, scaling, then translating back scales about the anchor: a
            // point p lands at a + s(p - a). With anchor (100, 50) and s = 2, the point (110, 50)
            // moves to (120, 50) while the anchor stays where the editor placed it. A scale of
            // exactly 1.0 skips this block, so no extra matrix is pushed.
            float s = hud.getHudScale();
            float ax = hud.getHudX(), ay = hud.getHudY();
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(ax, ay);
            ctx.method_51448().scale(s, s);
            ctx.method_51448().translate(-ax, -ay);
            try {
                module.onHudRender(ctx);
            } finally {
                // popMatrix in finally keeps the matrix stack balanced if the module throws.
                ctx.method_51448().popMatrix();
            }
            return;
        }
        module.onHudRender(ctx);
    }

    /**
     * True when the HUD editor is the open screen.
     */
    public static boolean editing() {
        // field_1755 holds the open screen; instanceof is false when it is null, so editing is
        // false with no screen open.
        return class_310.method_1551().field_1755 instanceof dev.weldera.aurora.gui.HudEditorScreen;
    }

    public List<Module> getModules() {
        // Returns the live list, not a copy, so changes made by a caller also change which modules
        // are ticked and rendered.
        return modules;
    }

    public List<Module> getModules(Category category) {
        // Builds a new list on each call, in registration order, holding only the modules whose
        // category is the same constant as the one passed.
        List<Module> out = new ArrayList<>();
        for (Module m : modules) if (m.getCategory() == category) out.add(m);
        return out;
    }
}
