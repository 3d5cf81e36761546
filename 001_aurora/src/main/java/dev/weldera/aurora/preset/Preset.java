/*
 * Holds one saved preset's display name, its set of included sections, its creation time and its
 * folder, and can turn the included sections into a comma-joined summary line.
 */
package dev.weldera.aurora.preset;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.StringJoiner;

public final class Preset {
    public final String name;
    public final EnumSet<PresetInclude> includes;
    public final long createdAt;
    public final Path dir;

    public Preset(String name, EnumSet<PresetInclude> includes, long createdAt, Path dir) {
        this.name = name;
        this.includes = includes;
        this.createdAt = createdAt;
        this.dir = dir;
    }

    /** Human summary like "Mod Configs, Keybinds". */
    public String changesSummary() {
        if (includes.isEmpty()) return "Nothing";
        StringJoiner sj = new StringJoiner(", ");
        // Entries follow enum declaration order, so {KEYBINDS, CONFIGS} gives "Mod Configs,
        // Keybinds".
        for (PresetInclude inc : PresetInclude.values()) {
            if (includes.contains(inc)) sj.add(inc.summary);
        }
        return sj.toString();
    }
}
