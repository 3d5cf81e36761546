package dev.weldera.aurora.module;

/** The group a module is listed under; {@link #displayName} is the label the GUI shows. */
public enum Category {
    COMBAT("Combat"),
    HUD("HUD"),
    MISC("Misc"),
    PLAYER("Player"),
    RENDER("Render");

    public final String displayName;

    Category(String displayName) {
        this.displayName = displayName;
    }
}
