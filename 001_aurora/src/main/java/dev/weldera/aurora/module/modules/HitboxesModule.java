package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.gui.TeamListScreen;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.ActionSetting;
import dev.weldera.aurora.module.setting.BooleanSetting;
import dev.weldera.aurora.module.setting.ColorSetting;
import dev.weldera.aurora.module.setting.NumberSetting;
import dev.weldera.aurora.module.setting.Setting;
import dev.weldera.aurora.module.setting.StringSetting;

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1684;
import net.minecraft.class_310;

public final class HitboxesModule extends dev.weldera.aurora.module.Module {

    /**
     * Returns the most recently constructed module. It is null until the constructor has run.
     */
    public static HitboxesModule get() {
        return instance;
    }
    private static HitboxesModule instance;

    public enum Kind { PLAYERS, CRYSTALS, PEARLS, ARROWS, ENTITIES, MISC }

    /** One category: a master toggle, its outline settings, and its fill settings. */
    private static final class Group {
        final BooleanSetting on, lines, fill;
        final ColorSetting lineColor, fillColor;
        final NumberSetting width, scale;

        /**
         * The extra settings become children of the master toggle only. all() does not list them,
         * so the owner must register them itself.
         */
        Group(String name, boolean defaultOn, Setting... extra) {
            on = new BooleanSetting(name, defaultOn);
            lines = new BooleanSetting("Outline", true);
            lineColor = new ColorSetting("Outline color", 0xFFFFFFFF, false);
            fill = new BooleanSetting("Fill", false);
            fillColor = new ColorSetting("Fill color", 0x38FFFFFF);
            width = new NumberSetting("Line width", 1.0, 8.0, 2.0, 1.0);
            scale = new NumberSetting("Scale", 0.25, 3.0, 1.0, 0.05);
            // Everything hangs off the category's master toggle.
            on.children(lines, lineColor, fill, fillColor, width, scale);
            on.children(extra);
        }

        /**
         * Holds only the group's own seven settings. Any extras given to the constructor are
         * registered separately.
         */
        Setting[] all() {
            return new Setting[]{on, lines, lineColor, fill, fillColor, width, scale};
        }
    }

    // Declared before the groups so `players` can reference hideModel while initialising.
    private final BooleanSetting hideModel = new BooleanSetting("Hide player model", false);
    private final BooleanSetting heldItemOnBox = new BooleanSetting("Held item on box", true);

    private final Group players = new Group("Players", true, hideModel);
    private final Group crystals = new Group("End crystals", true);
    private final Group pearls = new Group("Pearls", true);
    private final Group arrows = new Group("Arrows", false);
    private final Group entities = new Group("Entities", false);
    private final Group misc = new Group("Misc", false);

    private final BooleanSetting teams = new BooleanSetting("Teams", false);
    private final StringSetting teammates = new StringSetting("Teammates", "");
    /**
     * Opens the editor with the current screen as its parent and hands it the teammates setting,
     * which it edits in place.
     */
    private final ActionSetting editTeam = new ActionSetting("Teammates", "Edit", () -> {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new TeamListScreen(mc.field_1755, teammates));
    });
    private final ColorSetting teamFill = new ColorSetting("Team fill", 0x3866E38B);
    private final ColorSetting teamLine = new ColorSetting("Team outline", 0xFF66E38B, false);

    private final BooleanSetting showInvisible = new BooleanSetting("Show invisible", false);

    /** Lower-case teammate names, rebuilt in onSettingsChanged. */
    private String[] team = new String[0];

    public HitboxesModule() {
        super("Hitboxes", "Boxes on players, crystals and projectiles", Category.RENDER, false);
        // The static accessor only sees this instance from here on.
        instance = this;

        // Every category and its children are added up front.
        for (Group g : new Group[]{players, crystals, pearls, arrows, entities, misc}) {
            addSettings(g.all());
        }
        // Registers hideModel and the rest here because Group.all() leaves out the extras passed
        // to Group.
        addSettings(hideModel, heldItemOnBox, teams, teammates, editTeam, teamFill, teamLine, showInvisible);

        // Held item only matters when the model is hidden, so it hangs off the hide-model toggle.
        hideModel.children(heldItemOnBox);
        // The string is edited through the modal (click `editTeam`); keep its raw text
        // out of the scrolling list. It stays registered so it still saves.
        teammates.visibleWhen(() -> false);
        // Team colours live directly under the Teams toggle, like a header.
        teams.children(teamFill, teamLine);
        // Parses the initial teammates text so that team matches the setting before the first
        // render.
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        String raw = teammates.getValue();
        // A null, empty or whitespace-only list clears the team, so isTeammate then always returns
        // false.
        if (raw == null || raw.isBlank()) {
            team = new String[0];
            return;
        }
        // Parse into a right-sized array, dropping empty entries.
        String[] pieces = raw.split(",");
        String[] clean = new String[pieces.length];
        int n = 0;
        for (String piece : pieces) {
            // Locale.ROOT keeps the lower-casing the same whatever the user's locale, so the
            // comparison in isTeammate matches.
            String name = piece.trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) clean[n++] = name;
        }
        // team is swapped in one assignment and never half-filled.
        team = new String[n];
        System.arraycopy(clean, 0, team, 0, n);
    }

    /** Which category an entity falls into. */
    public static Kind kindOf(class_1297 e) {
        // The first matching check wins. Reordering these changes the category of any entity that
        // passes more than one test.
        if (e instanceof class_1657) return Kind.PLAYERS;
        if (e instanceof class_1511) return Kind.CRYSTALS;
        if (e instanceof class_1684) return Kind.PEARLS;
        if (e instanceof class_1665) return Kind.ARROWS;
        if (e instanceof class_1309) return Kind.ENTITIES;
        return Kind.MISC;
    }

    private Group group(Kind k) {
        return switch (k) {
            case PLAYERS -> players;
            case CRYSTALS -> crystals;
            case PEARLS -> pearls;
            case ARROWS -> arrows;
            case ENTITIES -> entities;
            case MISC -> misc;
        };
    }

    /**
     * Only draws() checks isEnabled(). The other per-kind getters read raw settings, so callers
     * gate on draws() first.
     */
    public boolean draws(Kind k) { return isEnabled() && group(k).on.getValue(); }
    public boolean fills(Kind k) { return group(k).fill.getValue(); }
    public boolean outlines(Kind k) { return group(k).lines.getValue(); }
    public float lineWidth(Kind k) { return group(k).width.getValueFloat(); }
    public double scale(Kind k) { return group(k).scale.getValue(); }

    /** Fill colour — teammates get their own flat tint; everything else uses its group's. */
    public int fillArgb(Kind k, class_1297 e) {
        // The team colour replaces the group colour for every kind. isTeammate only matches
        // class_1657 instances, so other entities always get their group colour.
        return isTeammate(e) ? teamFill.getARGB() : group(k).fillColor.getARGB();
    }

    public int lineArgb(Kind k, class_1297 e) {
        return isTeammate(e) ? teamLine.getARGB() : group(k).lineColor.getARGB();
    }

    public boolean showsInvisible() { return showInvisible.getValue(); }

    /** True while the player model should be suppressed. */
    public boolean hidesModel() {
        // All three must hold: the module is on, the Players group is on, and hide-model is on.
        return isEnabled() && players.on.getValue() && hideModel.getValue();
    }

    /**
     * Armour follows the model exactly.
     */
    public boolean hidesArmor() { return hidesModel(); }

    /** True while the held item should be suppressed as part of hiding the model. */
    public boolean hidesHeldItem() {
        // The held item is hidden only while the model is hidden and held-item-on-box is off.
        return hidesModel() && !heldItemOnBox.getValue();
    }

    public boolean isTeammate(class_1297 entity) {
        // Returns false when Teams is off or the list is empty, whatever the entity.
        if (!teams.getValue() || team.length == 0) return false;
        if (!(entity instanceof class_1657 player)) return false;
        // The profile name is lower-cased the same way the list entries were, so matching ignores
        // case. It must otherwise be exact.
        String name = player.method_7334().name().toLowerCase(Locale.ROOT);
        for (String t : team) if (t.equals(name)) return true;
        return false;
    }
}
