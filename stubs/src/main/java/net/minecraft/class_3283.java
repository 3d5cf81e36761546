// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Resource packs: the enabled ones, by id, in order. */
public class class_3283 {
    private final List<String> enabled = new ArrayList<>(List.of("vanilla"));

    /** Looks for packs; the packs here are the enabled ids, so there is nothing to find. */
    public void method_14445() {
    }

    public synchronized void method_14447(Collection<String> ids) {
        enabled.clear();
        for (String id : ids) if (!enabled.contains(id)) enabled.add(id);
    }

    public synchronized Collection<String> method_29210() {
        return List.copyOf(enabled);
    }
}
