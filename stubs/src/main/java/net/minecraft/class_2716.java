// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/** Entities removed, by id. */
public class class_2716 {
    private final IntList ids;

    public class_2716(int... ids) {
        this.ids = new IntArrayList(ids);
    }

    public IntList method_36548() {
        return ids;
    }
}
