/*
 * Lets the player move, scale and hide vanilla HUD elements, and adjusts inventory menus. Each Key
 * has one Part that holds a pixel offset, a scale and a visibility setting. Render hooks call
 * beginPart or pushOverlay, which record where the vanilla element would sit (its anchor) and push
 * a translate and scale around that anchor. Elements in the survival cluster also pick up the
 * SURVIVAL part's offset. The static helpers return null or neutral values when there is no
 * instance, the module is off or HUD Tweaks is off, so callers fall back to vanilla drawing.
 * Offsets and item highlights are saved to the module JSON and read back from it.
 */
package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.ItemHighlighterScreen;
import dev.weldera.aurora.hud.InventoryScale;
import dev.weldera.aurora.hud.ItemHighlights;
import dev.weldera.aurora.hud.ItemOutline;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.ExtraHuds;
import dev.weldera.aurora.module.ModuleManager;
import dev.weldera.aurora.module.UnscaledHud;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class GuiTweaksModule extends dev.weldera.aurora.module.Module implements ExtraHuds, UnscaledHud {

    /**
     * Assigned by the constructor. Every static helper reads it and treats null as "module not
     * built yet".
     */
    private static GuiTweaksModule instance;

    public static GuiTweaksModule get() {
        return instance;
    }

    /** Movable HUD elements. Sizes are fallbacks until the element reports its real bounds. */
    public enum Key {
        SURVIVAL("Survival cluster", 96 + 86, 8 + 32), // health+armor+food+exp clusters
        HOTBAR("Hotbar", 20 * 9 + 2, 20 + 2),
        HEALTH("Health", 81, 10),
        ARMOR("Armor", 81, 10),
        HUNGER("Hunger", 81, 10),
        SCOREBOARD("Scoreboard", 100, 60),
        CHAT("Chat", 320, 90),
        BOSSBAR("Boss bar", 182, 19),
        EFFECTS("Status effects", 25, 25),
        EXPERIENCE("Experience bar", 182, 5),
        AIR("Air bubbles", 81, 10),
        MOUNT("Mount health", 81, 10);

        public final String label;
        public final int defaultWidth;
        public final int defaultHeight;

        Key(String label, int defaultWidth, int defaultHeight) {
            this.label = label;
            this.defaultWidth = defaultWidth;
            this.defaultHeight = defaultHeight;
        }
    }

    /**
     * Filled with one Part per Key in the constructor, so parts.get never returns null for a real
     * Key.
     */
    private final Map<Key, Part> parts = new EnumMap<>(Key.class);
    private final BooleanSetting hudTweaks = new BooleanSetting("HUD Tweaks", true);
    private final BooleanSetting inventoryTweaks = new BooleanSetting("Inventory Tweaks", true);
    private final BooleanSetting noItemName = new BooleanSetting("No Item Name", false);
    private final BooleanSetting hideSelector = new BooleanSetting("Hide Selector", false);
    private final BooleanSetting hideActionBar = new BooleanSetting("Hide Action Bar", false);
    private final ColorSetting scoreboardBackground = new ColorSetting("Background", 0x640C0C0C, true);
    private final NumberSetting inventoryScale = new NumberSetting("Inventory scale", 0, 6, 4, 1);
    private final NumberSetting inventoryAlpha = new NumberSetting("Inventory transparency", 0.2, 1.0, 1.0, 0.05);
    /**
     * The first lambda gives the status text, such as "Empty" or "3 items". The second opens
     * ItemHighlighterScreen, built with the current field_1755.
     */
    private final ActionSetting highlighter = new ActionSetting("Item Highlighter",
            () -> ItemHighlights.isEmpty() ? "Empty" : ItemHighlights.all().size() + " items",
            () -> {
                class_310 mc = class_310.method_1551();
                mc.method_1507(new ItemHighlighterScreen(mc.field_1755));
            });

    public GuiTweaksModule() {
        super("GUI Tweaks", "Move, hide and scale HUD elements", Category.HUD, false);
        // Set before any settings are wired, so the static helpers see this instance from
        // construction on.
        instance = this;

        // One part per element, each with its own visibility setting.
        for (Key k : Key.values()) parts.put(k, new Part(k));

        // Registration order sets the settings order: general options come first, then one
        // visibility toggle per Key in enum order.
        addSettings(hudTweaks, noItemName, hideSelector, hideActionBar, scoreboardBackground, inventoryTweaks, inventoryScale, inventoryAlpha, highlighter);
        for (Key k : Key.values()) addSettings(parts.get(k).shown);

        // The background colour only matters while the scoreboard is drawn, so it is hidden along
        // with that part.
        scoreboardBackground.visibleWhen(() -> !part(Key.SCOREBOARD).hidden());

        hudTweaks.tab("HUD");
        noItemName.tab("HUD");
        hideSelector.tab("HUD");
        hideActionBar.tab("HUD");
        scoreboardBackground.tab("HUD");

        for (Key k : Key.values()) parts.get(k).shown.tab("Elements");

        inventoryTweaks.tab("Inventory");
        inventoryScale.tab("Inventory");
        inventoryAlpha.tab("Inventory");
        highlighter.tab("Inventory");
    }

    public Part part(Key key) {
        return parts.get(key);
    }

    @Override
    public void onTick() {
        // Forwarded every tick so InventoryScale can follow the current settings.
        InventoryScale.tick();
    }

    @Override
    public void onEnable() {
        // Enabling and disabling both call invalidate, because inventoryScaleValue switches
        // between the setting and 0 when the module toggles.
        InventoryScale.invalidate();
    }

    @Override
    public void onDisable() {
        InventoryScale.invalidate();
    }


    /** The part, or null when the feature is off so vanilla renders. */
    public static Part partOrNull(Key key) {
        GuiTweaksModule g = instance;
        // Returns null in three cases: there is no instance, the module is disabled, or HUD Tweaks
        // is off. Each case means "render vanilla".
        return g != null && g.isEnabled() && g.hudTweaks.getValue() ? g.parts.get(key) : null;
    }

    /** Whether the part's visibility setting hides it. */
    public static boolean partHidden(Key key) {
        Part p = partOrNull(key);
        // Returns false whenever the tweaks are inactive, so vanilla visibility rules apply.
        return p != null && p.hidden();
    }
    /** Like {@link #partHidden}, but edit mode ignores the eye: stay draggable and visible while arranging. */
    public static boolean partHiddenInPlay(Key key) {
        // In edit mode this returns false even for hidden parts, so they can still be grabbed and
        // arranged.
        return partHidden(key) && !ModuleManager.editing();
    }

    /** Push the part's own transform (children need the parent applied). true if applied. */
    public static boolean beginPart(class_332 ctx, Key key, int ax, int ay, int w, int h, boolean child) {
        Part p = partOrNull(key);
        if (p == null) return false;
        if (child) { // the cluster offset rides on top of the child's own
            Part root = partOrNull(Key.SURVIVAL);
            if (root != null) { ax += root.offsetX(); ay += root.offsetY(); }
        }
        // Reported before the isDefault check, so an untouched part still has a fresh anchor for
        // dragging and snapping.
        p.reportAnchor(ax, ay, w, h); // report vanilla spot so the snapper sees it even when idle
        // No offset and a scale of 1 means the transform would do nothing, so nothing is pushed.
        if (p.isDefault()) return false;
        ctx.method_51448().pushMatrix();
        p.applyTransform(ctx);
        return true;
    }

    /** Overlays push/pop raw. Parent cluster first, then the part. */
    public static void pushOverlay(class_332 ctx, Key key) {
        ctx.method_51448().pushMatrix();
        if (key != Key.SURVIVAL) {
            Part root = partOrNull(Key.SURVIVAL);
            if (root != null) root.applyTransform(ctx);
        }
        Part p = partOrNull(key);
        if (p != null) p.applyTransform(ctx);
    }

    public static void popOverlay(class_332 ctx) {
        ctx.method_51448().popMatrix();
    }

    @Override
    protected void resetHudDefaults(String tab) {
        // A null tab or "HUD" resets every part's offset and scale. Any other tab leaves the parts
        // alone. Visibility is not touched here, unlike resetHudPos.
        if (tab != null && !"HUD".equals(tab)) return;
        for (Part p : parts.values()) {
            p.dx = 0;
            p.dy = 0;
            p.setHudScale(1f);
        }
    }

    public boolean hideItemName() {
        // Each HUD flag needs the module enabled, HUD Tweaks on and its own toggle on.
        return isEnabled() && hudTweaks.getValue() && noItemName.getValue();
    }

    public boolean hideSelector() {
        return isEnabled() && hudTweaks.getValue() && hideSelector.getValue();
    }

    public boolean hideActionBar() {
        return isEnabled() && hudTweaks.getValue() && hideActionBar.getValue();
    }

    public int scoreboardBackgroundArgb() {
        // Returns the colour whatever the module state, so callers should check
        // scoreboardBackgroundActive first.
        return scoreboardBackground.getARGB();
    }

    public boolean scoreboardBackgroundActive() {
        return isEnabled() && hudTweaks.getValue();
    }

    public double inventoryScaleValue() {
        // Returns 0 when the module or inventory tweaks are off.
        return isEnabled() && inventoryTweaks.getValue() ? inventoryScale.getValue() : 0;
    }

    /** Alpha for inventory menus, 1 when inventory tweaks are off. */
    public static float inventoryAlpha() {
        GuiTweaksModule g = instance;
        // 1 means fully opaque, leaving menus unchanged.
        return g != null && g.isEnabled() && g.inventoryTweaks.getValue()
                ? (float) g.inventoryAlpha.getValue() : 1f;
    }

    /** True when the module is on but inventory tweaks are off, so no highlights are painted. */
    public static boolean highlightsSuppressed() {
        GuiTweaksModule g = instance;
        // Returns false when there is no instance or the module is disabled, so highlights are
        // only suppressed by an explicit Inventory Tweaks off.
        return g != null && g.isEnabled() && !g.inventoryTweaks.getValue();
    }


    @Override
    public void onHudRender(class_332 ctx) {
        // Skips drawing when there is nothing to highlight, inventory tweaks are off, there is no
        // field_1724, field_1842 is set, or the hotbar part is hidden.
        if (ItemHighlights.isEmpty() || !inventoryTweaks.getValue()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        if (partHidden(Key.HOTBAR)) return;

        // Slot i is drawn at startX + 20*i. Example: a width of 480 gives startX 152, and the
        // ninth slot lands at 312.
        int startX = ctx.method_51421() / 2 - 88;
        int y = ctx.method_51443() - 19; // slot interior
        // The overlay transform makes the outlines follow the dragged and scaled hotbar. The
        // finally block pops it even if drawing throws.
        pushOverlay(ctx, Key.HOTBAR);
        try {
            // Reads inventory slots 0 to 8 through method_5438. A null from forStack means the
            // stack gets no outline.
            for (int i = 0; i < 9; i++) {
                class_1799 s = mc.field_1724.method_31548().method_5438(i);
                ItemHighlights.Highlight h = ItemHighlights.forStack(s);
                if (h != null) ItemOutline.draw(ctx, startX + i * 20, y, h);
            }
        } finally {
            popOverlay(ctx);
        }
    }


    @Override
    public List<DraggableHud> extraHuds() {
        // Only parts that have reported an anchor are offered for dragging, since the rest have no
        // real position yet.
        if (!hudTweaks.getValue()) return List.of();
        List<DraggableHud> out = new ArrayList<>(parts.size());
        for (Part p : parts.values()) if (p.drawnThisSession) out.add(p);
        return out;
    }

    @Override
    public void writeExtra(JsonObject json) {
        // Only non-zero offsets are stored. A part with dx 3 and dy 0 writes just {"dx":3}, and a
        // part at 0,0 writes nothing. Hidden state and scale are not written here.
        JsonObject out = new JsonObject();
        for (Part p : parts.values()) {
            if (p.dx == 0 && p.dy == 0) continue;
            JsonObject o = new JsonObject();
            if (p.dx != 0) o.addProperty("dx", p.dx);
            if (p.dy != 0) o.addProperty("dy", p.dy);
            out.add(p.key.name(), o);
        }
        // The "parts" object is added only when at least one part has an offset.
        if (out.size() != 0) json.add("parts", out);
        ItemHighlights.write(json);
    }

    @Override
    public void readExtra(JsonObject json) {
        if (json == null) return;
        readParts(json);
        ItemHighlights.read(json);
    }

    private void readParts(JsonObject json) {
        // A missing or non-object "parts" entry is ignored, and the rest of the config still
        // loads.
        if (!json.has("parts") || !json.get("parts").isJsonObject()) return;
        JsonObject in = json.getAsJsonObject("parts");
        for (String name : in.keySet()) {
            Part p;
            try {
                // Key.valueOf throws for names with no matching constant, and those entries are
                // skipped.
                p = parts.get(Key.valueOf(name));
            } catch (IllegalArgumentException unknown) {
                continue;
            }
            if (p == null || !in.get(name).isJsonObject()) continue;
            JsonObject o = in.getAsJsonObject(name);
            if (o.has("dx")) p.dx = o.get("dx").getAsInt();
            if (o.has("dy")) p.dy = o.get("dy").getAsInt();
            // A true "hidden" flag hides the part. A false or absent flag leaves the visibility
            // setting unchanged.
            if (o.has("hidden") && o.get("hidden").getAsBoolean())
                p.setHidden(true);
        }
    }

    /**
     * A non-static inner class, so each Part can use the module's state. Its screen position is
     * always the anchor plus the offset.
     */
    public final class Part implements DraggableHud {

        public final Key key;
        /**
         * The offset in GUI pixels from the last reported anchor. It stays 0 until the part is
         * dragged or loaded.
         */
        private int dx, dy;
        final BooleanSetting shown;
        /**
         * The anchor comes from the last report. Width and height start from the Key defaults.
         */
        private int anchorX, anchorY, width, height;
        /**
         * Set on the first report and never cleared in this class. It gates inclusion in
         * extraHuds.
         */
        private boolean drawnThisSession;

        Part(Key key) {
            this.key = key;
            this.width = key.defaultWidth;
            this.height = key.defaultHeight;
            this.shown = new BooleanSetting(key.label, true);
        }

        /** Hooks report this so the picker knows the live layout. */
        public void reportAnchor(int x, int y, int w, int h) {
            anchorX = x;
            anchorY = y;
            // Non-positive sizes keep the previous bounds, which may still be the Key defaults.
            if (w > 0) width = w;
            if (h > 0) height = h;
            drawnThisSession = true;
        }

        public boolean hidden() {
            return !shown.getValue();
        }

        public void setHidden(boolean h) {
            shown.setValue(!h);
        }

        public int offsetX() {
            return dx;
        }

        public int offsetY() {
            return dy;
        }

        public boolean isDefault() {
            // Uses exact float equality with 1, so any slider value other than 1 counts as
            // changed.
            return dx == 0 && dy == 0 && getHudScale() == 1f;
        }

        /**
         * Translates by the offset, then scales about the anchor by translating to it, scaling and
         * translating back. The anchor point stays fixed while the part grows. Example: anchor
         * (100,50) with scale 2 moves (110,50) to (120,50) before the offset is added.
         */
        public void applyTransform(class_332 ctx) {
            float s = getHudScale();
            float ax = anchorX;
            float ay = anchorY;
            ctx.method_51448().translate(dx, dy);
            if (s != 1f) {
                ctx.method_51448().translate(ax, ay);
                ctx.method_51448().scale(s, s);
                ctx.method_51448().translate(-ax, -ay);
            }
        }


        @Override
        public boolean hudHidden() {
            return hidden();
        }

        @Override
        public void setHudHidden(boolean h) {
            setHidden(h);
        }

        @Override
        public boolean hudInGuiSpace() {
            return true;
        }

        @Override
        public void resetHudPos() {
            dx = 0;
            dy = 0;
            setHudScale(1f);
            setHudHidden(false);
        }

        @Override
        public int getHudX() {
            return anchorX + dx;
        }

        @Override
        public int getHudY() {
            return anchorY + dy;
        }

        @Override
        public void setHudPos(int x, int y) {
            dx = x - anchorX;
            dy = y - anchorY;
        }

        @Override
        public int[] getLastBounds() {
            return new int[]{getHudX(), getHudY(), width, height};
        }

        @Override
        public String hudKey() {
            return "GuiTweaks." + key.name();
        }

        @Override
        public boolean scalesItself() {
            return true;
        }
    }
}
