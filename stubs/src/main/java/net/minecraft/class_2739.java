// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.List;

/** Tracked data of one entity changed: the entries by data id. */
public record class_2739(int comp_1127, List<class_2739.Entry<?>> comp_1128) {
    /** One tracked value. */
    public record Entry<T>(int comp_1115, T comp_1117) {
    }
}
