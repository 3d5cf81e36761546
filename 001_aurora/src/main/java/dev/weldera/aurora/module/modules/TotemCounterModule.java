package dev.weldera.aurora.module.modules;

import com.google.gson.JsonObject;

import dev.weldera.aurora.gui.HudEditorScreen;
import dev.weldera.aurora.gui.HudStyle;
import dev.weldera.aurora.mixins.MinecraftClientAccessor;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.DraggableHud;
import dev.weldera.aurora.module.ExtraHuds;
import dev.weldera.aurora.module.ModuleManager;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.EnumSetting;
import dev.weldera.aurora.module.setting.KeybindSetting;
import dev.weldera.aurora.render.HudElement;
import dev.weldera.aurora.util.KeyUtil;
import dev.weldera.aurora.util.TotemPops;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1058;
import net.minecraft.class_10725;
import net.minecraft.class_10799;
import net.minecraft.class_11723;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5251;
import net.minecraft.class_640;

import org.joml.Matrix3x2fStack;

/**
 * Totem Counter. It counts every player's totem pops (shared {@link TotemPops}
 * tally) and shows the count in several places:
 *
 * <ul>
 *   <li><b>HUD:</b> a list of the tracked players' pops, optionally boxed.</li>
 *   <li><b>Own Totems:</b> your own totem count, a separate draggable HUD.</li>
 *   <li><b>Nametag:</b> the pop count added to each player's nametag.</li>
 *   <li><b>Tab list:</b> the pop count appended to each player's tab-list entry.</li>
 * </ul>
 *
 * The tracker runs every tick regardless of which displays are on.
 */
public final class TotemCounterModule extends dev.weldera.aurora.module.Module implements DraggableHud, ExtraHuds {

    /** Cap on the HUD list so a filled server does not eat the screen. */
    private static final int MAX_ROWS = 8;
    /** Padding inside the panel, both axes. */
    private static final int PAD = 4;

    /** How a HUD row is drawn: the totem icon, a text symbol, or nothing. */
    public enum CounterIcon {
        /** The totem sprite as a blitted item icon (the default). */
        Totem,
        /** A cross character, drawn in the count colour. */
        Cross,
        /** A star character, drawn in the count colour. */
        Star,
        /** A heart character, drawn in the count colour. */
        Heart,
        /** No icon at all. */
        None
    }
    /** Which side of a row the pop count hugs: far left or far right. */
    public enum CounterSide {
        Left,
        Right
    }
    /** How the pop HUD draws its rows. */
    public enum CounterStyle {
        /** Names and counts as plain text, no background. */
        Text,
        /** The same rows inside the shared panel. */
        Boxed
    }

    /**
     * Set by the constructor. The static helpers below reach the module through it, so they return
     * early or return null while it is unset.
     */
    private static TotemCounterModule instance;

    /** The live instance, or {@code null} before the first construction. */
    public static TotemCounterModule get() {
        return instance;
    }

    private final BooleanSetting showHud = new BooleanSetting("Show HUD", true);
    private final BooleanSetting onNametag = new BooleanSetting("Show On Nametag", true);
    private final BooleanSetting onTabList = new BooleanSetting("Show On Tab List", false);
    private final EnumSetting<CounterSide> tagSide = new EnumSetting<>("Nametag Side", CounterSide.Right);
    private final BooleanSetting tagDivider = new BooleanSetting("Nametag Divider", false);
    // Used by the HUD rows, the own-totem count and both segments, so it lives at
    // the top rather than under any one group.
    private final ColorSetting color = new ColorSetting("Color", 0xFFA05CFF, false);
    private final BooleanSetting ownTotems = new BooleanSetting("Own Totems", false);
    private final BooleanSetting ownBackground = new BooleanSetting("Background", true);
    private final EnumSetting<CounterIcon> icon = new EnumSetting<>("Icon", CounterIcon.Totem);
    private final EnumSetting<CounterSide> side = new EnumSetting<>("Side", CounterSide.Left);
    private final EnumSetting<CounterStyle> style = new EnumSetting<>("Style", CounterStyle.Boxed);
    /** Clears every count, for a fresh sweep. Unbound by default. */
    private final KeybindSetting resetKey = new KeybindSetting("Reset Key", -1);

    // Pop HUD position and last laid-out panel bounds, for the editor outline.
    private int hudX = 8;
    private int hudY = 60;
    private int[] lastBounds = {8, 60, 0, 0};

    private boolean resetWasDown;

    /** Your own totem count — a separate draggable HUD. */
    private final HudElement ownTotemsHud = new HudElement("ownTotems", 8, 90);

    public TotemCounterModule() {
        super("Totem Counter", "Totem pops per player", Category.HUD, false);
        // Publishes this object for the static nametag and tab-list hooks. A later construction
        // replaces it.
        instance = this;
        addSettings(showHud, onNametag, onTabList, tagSide, tagDivider, color,
                icon, side, style, ownTotems, ownBackground,
                resetKey);
        showHud.children(side, style);
        onNametag.children(tagSide, tagDivider);
        ownTotems.children(ownBackground);
        // Group the top-level settings onto their tabs.
        showHud.tab("HUD"); ownTotems.tab("HUD"); resetKey.tab("HUD");
        onNametag.tab("Nametag"); onTabList.tab("Nametag");
    }

    @Override
    public void onTick() {
        // Track unconditionally — pops are counted whether or not we are drawing
        // them, so the counts are right when a display switches on.
        TotemPops.tick(mc);

        // Reset on the key's press edge only.
        int reset = resetKey.getKey();
        // -1 is the unbound value. While the key is unbound, its press state is not tracked at
        // all.
        if (reset != -1) {
            boolean down = KeyUtil.isKeyPressedInGame(reset);
            // Acting only on the up-to-down transition means holding the key clears the counts
            // once, not on every tick.
            if (down && !resetWasDown) TotemPops.resetAll();
            resetWasDown = down;
        }
    }

    // ---- tab list ---------------------------------------------------------

    /** The totem item sprite, the same asset the pop HUD blits. */
    private static final class_2960 TOTEM_SPRITE =
            class_2960.method_60656("item/totem_of_undying");

    /**
     * " -N" for a player's tab-list row, or {@code null} if the option is off,
     * the player is not loaded in the world, or they have taken no pops.
     */
    public static class_2561 tabListSegment(UUID player) {
        TotemCounterModule m = get();
        // Unlike the nametag path, this also needs the player loaded in the client world. Tab rows
        // of players out of range show no count.
        if (m == null || !m.isEnabled() || !m.onTabList.getValue() || !tracked(player)) return null;
        int n = TotemPops.get(player);
        // A tally of zero or less adds nothing, rather than showing " -0".
        if (n <= 0) return null;
        int rgb = m.color.getRGB();
        return class_2561.method_43470(" -" + n).method_27694(s -> s.method_27703(class_5251.method_27717(rgb)));
    }

    /**
     * The pop count as the chunk to add to a player's nametag, or {@code null}
     * if the option is off or they have taken no pops. Drawn as the totem icon
     * or the chosen text symbol, followed by the count in the accent colour.
     */
    public class_2561 popsSegment(UUID player) {
        // There is no world check here, so any UUID with pops gets a segment.
        if (!isEnabled() || !onNametag.getValue()) return null;
        int n = TotemPops.get(player);
        if (n <= 0) return null;
        int rgb = color.getRGB();
        if (icon.getValue() == CounterIcon.Totem) {
            // The nametag is text, but Minecraft can draw an item icon inline:
            // a sprite component straight to the item atlas, then the count.
            return class_2561.method_43473()
                    .method_10852(class_2561.method_74062(new class_11723(class_10725.field_64477, TOTEM_SPRITE)))
                    .method_10852(class_2561.method_43470(String.valueOf(n)).method_27694(s -> s.method_27703(class_5251.method_27717(rgb))));
        }
        // With icon None the symbol is empty, so the segment is just the digits.
        return class_2561.method_43470(textSymbol() + n).method_27694(s -> s.method_27703(class_5251.method_27717(rgb)));
    }

    /**
     * The nametag text with the pop segment of the online player with the
     * longest name it contains, on the configured side and joined by a space or a
     * divider. Returns the text unchanged when nothing applies.
     */
    public static class_2561 decorateDisplayText(class_2561 text) {
        TotemCounterModule mod = get();
        if (mod == null || !mod.isEnabled() || !mod.onNametag.getValue() || text == null) return text;
        class_310 client = class_310.method_1551();
        // Without a network handler there is no player list to match names against.
        if (client.method_1562() == null) return text;
        String plain = text.getString();
        if (plain.isEmpty()) return text;
        // The tab entry with the longest name that occurs anywhere in the plain text decides the
        // result. If that player has no pops, the text is returned as is.
        class_640 best = null;
        for (class_640 entry : client.method_1562().method_2880()) {
            String name = entry.method_2966().name();
            if (name == null || name.isEmpty() || !plain.contains(name)) continue;
            if (best == null || name.length() > best.method_2966().name().length()) best = entry;
        }
        if (best != null) {
            class_2561 seg = mod.popsSegment(best.method_2966().id());
            if (seg == null) return text;
            // Plain spaces by default; with the divider on, padded pipes.
            class_2561 joiner = mod.tagDivider.getValue()
                    ? class_2561.method_43470(" | ").method_27692(class_124.field_1063)
                    : class_2561.method_43470(" ");
            return mod.nametagRight()
                    ? text.method_27661().method_10852(joiner).method_10852(seg)
                    : class_2561.method_43473().method_10852(seg).method_10852(joiner).method_10852(text.method_27661());
        }
        return text;
    }

    public boolean nametagRight() { return tagSide.getValue() == CounterSide.Right; }
    public boolean nametagDivider() { return tagDivider.getValue(); }

    /** The text stand-in shared by the text-based renderings. */
    private String textSymbol() {
        return switch (icon.getValue()) {
            case Star -> "\u2605";
            case Heart -> "\u2665";
            case None -> "";
            // Cross lands here, as Totem would.
            default -> "\u2716";
        };
    }

    // ---- hud --------------------------------------------------------------

    @Override
    public void onHudRender(class_332 ctx) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1690.field_1842) return;
        // Own-totem count draws regardless of the pop HUD's Show HUD toggle.
        renderOwnTotems(ctx, client);
        if (!showHud.getValue()) {
            // Zero-size bounds keep the editor from outlining a HUD that is not drawn, while
            // keeping its position.
            lastBounds = new int[]{hudX, hudY, 0, 0};
            return;
        }
        List<Map.Entry<UUID, Integer>> entries = sortedPops();
        // Editing with nobody popping needs something on screen to grab, so a
        // single mock row fills in.
        boolean ghost = entries.isEmpty() && client.field_1755 instanceof HudEditorScreen;
        if (entries.isEmpty() && !ghost) {
            lastBounds = new int[]{hudX, hudY, 0, 0};
            return;
        }

        // Measure the widest row to size the panel.
        boolean itemIcon = icon.getValue() == CounterIcon.Totem;
        int fh = client.field_1772.field_2000;
        // Sprite rows are exactly 16px. Text rows are the font height plus 2, e.g. 11 for a 9px
        // font.
        int rowH = itemIcon ? 16 : fh + 2;
        int iconW = itemIcon ? 18 : 0;             // 16px totem + 2px gap
        // The text symbol prefixes every count; empty when the totem icon is drawn.
        String symbol = itemIcon ? "" : textSymbol();
        // Count digits and names kept apart, so each can wear its own colour below.
        List<String> names = new java.util.ArrayList<>();
        List<String> counts = new java.util.ArrayList<>();
        // The mock count still carries the chosen symbol, so the preview has the width of a real
        // row.
        if (ghost) { names.add("Player"); counts.add(symbol + "3"); }
        else for (var e : entries) {
            names.add(nameOf(client, e.getKey()));
            counts.add(symbol + String.valueOf(e.getValue()));
        }
        int textW = 0;
        for (int i = 0; i < names.size(); i++)
            textW = Math.max(textW, client.field_1772.method_1727(names.get(i) + " " + counts.get(i)));
        // Example: a widest row of 50px with the sprite gives w = 18 + 50 + 8 = 76. Three rows of
        // 16 give h = 3 * 16 + 8 = 56.
        int w = iconW + textW + PAD * 2;
        int h = names.size() * rowH + PAD * 2;

        // The top byte is forced to 0xFF whatever getRGB returns, so HUD text and panels are never
        // translucent.
        int argb = 0xFF000000 | color.getRGB();
        if (style.getValue() == CounterStyle.Boxed) HudStyle.panel(ctx, hudX, hudY, w, h, argb);
        int y = hudY + PAD;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String count = counts.get(i);
            int lineW = iconW + client.field_1772.method_1727(name + " " + count);
            // Right-side rows are aligned by their right edge against the inner padding, so rows
            // of different widths line up on the right.
            int x = side.getValue() == CounterSide.Right ? hudX + w - PAD - lineW : hudX + PAD;
            if (itemIcon) {
                // Blit the totem sprite straight from the item atlas.
                class_1058 sprite = ((MinecraftClientAccessor) client).divine$getAtlasManager()
                        .method_73025(class_10725.field_64477).method_4608(TOTEM_SPRITE);
                // With the sprite, rowH is always 16, so this vertical offset is 0.
                ctx.method_52709(class_10799.field_56883, sprite, x, y + (rowH - 16) / 2, 16, 16);
            }
            // Centres the text in the row: a 9px font in a 16px row starts 3px down.
            int ty = y + (rowH - fh) / 2;
            // Name in a soft grey, the count in the accent colour.
            int nx = x + iconW;
            ctx.method_51433(client.field_1772, name, nx, ty, 0xFFEDEFF7, true);
            // Measured with the trailing space, so the count lands where the width calculation
            // above assumed it would.
            int sep = client.field_1772.method_1727(name + " ");
            // The count in the opaque accent colour.
            ctx.method_51433(client.field_1772, count, nx + sep, ty, argb, true);
            y += rowH;
        }
        // Stored only after a full draw, so the editor outline matches what is on screen.
        lastBounds = new int[]{hudX, hudY, w, h};
    }

    /**
     * Draws your own totem count as its own draggable HUD — the totem item icon
     * plus a count, optionally on a panel. Positioned independently of the pop HUD.
     */
    private void renderOwnTotems(class_332 ctx, class_310 client) {
        // Cleared bounds keep the editor from offering an element that is switched off.
        if (!ownTotems.getValue()) { ownTotemsHud.clearBounds(); return; }
        // Per-element visibility; hidden elements still show in the editor.
        if (ownTotemsHud.hudHidden() && !ModuleManager.editing()) { ownTotemsHud.clearBounds(); return; }
        int count = countOwnTotems(client);
        String text = String.valueOf(count);
        int fh = client.field_1772.field_2000;
        int x = ownTotemsHud.getHudX(), y = ownTotemsHud.getHudY();
        int argb = 0xFF000000 | color.getRGB();
        int tw = client.field_1772.method_1727(text);
        int pad = 5;
        // Example: a 6px-wide "2" gives w = 5 + 16 + 4 + 6 + 5 = 36 and h = 16 + 10 = 26.
        int w = pad + 16 + 4 + tw + pad;
        int h = 16 + pad * 2;
        // Transform: un-rescale the module, then this element's own scale; bounds
        // stay the base extents for the editor.
        Matrix3x2fStack matrices = ctx.method_51448();
        matrices.pushMatrix();
        float moduleScale = getHudScale();
        if (moduleScale != 1f) {
            matrices.translate(hudX, hudY);
            matrices.scale(1f / moduleScale, 1f / moduleScale);
            matrices.translate(-hudX, -hudY);
        }
        float ownScale = ownTotemsHud.getHudScale();
        if (ownScale != 1f) {
            // Scaling about the element's own top-left keeps that corner fixed while the rest
            // grows or shrinks.
            matrices.translate(x, y);
            matrices.scale(ownScale, ownScale);
            matrices.translate(-x, -y);
        }

        if (ownBackground.getValue()) HudStyle.panel(ctx, x, y, w, h, argb);
        class_1058 sprite = ((MinecraftClientAccessor) client).divine$getAtlasManager()
                .method_73025(class_10725.field_64477).method_4608(TOTEM_SPRITE);
        ctx.method_52709(class_10799.field_56883, sprite, x + pad, y + pad, 16, 16);
        int ty = y + pad + (16 - fh) / 2;
        ctx.method_51433(client.field_1772, text, x + pad + 16 + 4, ty, argb, true);

        // Matches the push above, so later HUD drawing sees the transform as it was before.
        matrices.popMatrix();
        ownTotemsHud.setBounds(w, h);
    }

    private int countOwnTotems(class_310 client) {
        if (client.field_1724 == null) return 0;
        int total = 0;
        // Whole stack counts are added, so one stack of several totems counts each totem.
        for (class_1799 s : client.field_1724.method_31548().method_67533())
            if (s.method_31574(class_1802.field_8288)) total += s.method_7947();
        // The offhand stack is added on top of the inventory walk above.
        class_1799 off = client.field_1724.method_6079();
        if (off.method_31574(class_1802.field_8288)) total += off.method_7947();
        return total;
    }

    @Override
    public List<DraggableHud> extraHuds() {
        // Offered to the editor only while Own Totems is on.
        return ownTotems.getValue() ? List.of(ownTotemsHud) : List.of();
    }

    // ---- data -------------------------------------------------------------

    /** Players with at least one pop, most-first, capped at {@link #MAX_ROWS}. */
    private List<Map.Entry<UUID, Integer>> sortedPops() {
        // A copy of the entries, so filtering and sorting never alter the shared tally.
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(TotemPops.all().entrySet());
        entries.removeIf(e -> e.getValue() <= 0);
        // Descending by count. The sort is stable, so ties keep the map's iteration order.
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // Only the top eight are shown. The rest stay counted but are not drawn.
        return entries.size() > MAX_ROWS ? entries.subList(0, MAX_ROWS) : entries;
    }

    /** Whether the player is currently loaded in the client world. */
    private static boolean tracked(UUID id) {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null && client.field_1687.method_18470(id) != null;
    }

    private static String nameOf(class_310 client, UUID id) {
        if (client.field_1687 != null) {
            // A loaded player's profile name is preferred. The tab list covers players out of
            // range, and "?" covers anyone in neither.
            class_1657 p = client.field_1687.method_18470(id);
            if (p != null) return p.method_7334().name();
        }
        if (client.method_1562() != null) {
            class_640 entry = client.method_1562().method_2871(id);
            if (entry != null) return entry.method_2966().name();
        }
        return "?";
    }

    // ---- positioning ------------------------------------------------------

    @Override public int getHudX() { return hudX; }
    @Override public int getHudY() { return hudY; }
    @Override public void setHudPos(int x, int y) { hudX = x; hudY = y; }
    @Override public int[] getLastBounds() { return lastBounds; }

    @Override
    public void writeExtra(JsonObject json) {
        json.addProperty("hudX", hudX);
        json.addProperty("hudY", hudY);
        ownTotemsHud.write(json);
    }

    @Override
    public void readExtra(JsonObject json) {
        // A missing key leaves the current position, so partial configs still load.
        if (json.has("hudX")) hudX = json.get("hudX").getAsInt();
        if (json.has("hudY")) hudY = json.get("hudY").getAsInt();
        ownTotemsHud.read(json);
    }
}
