/*
 * Lists the sections a preset can include, each paired with a short label and a longer noun for
 * the changes summary.
 */
package dev.weldera.aurora.preset;

public enum PresetInclude {
    CONFIGS("Configs", "Mod Configs"),
    OPTIONS("Options", "MC Options"),
    KEYBINDS("Keybinds", "Keybinds"),
    PACKS("Packs", "Active Packs");

    public final String label;
    /** Short noun for the "Changes:" summary line. */
    public final String summary;

    PresetInclude(String label, String summary) {
        this.label = label;
        this.summary = summary;
    }
}
