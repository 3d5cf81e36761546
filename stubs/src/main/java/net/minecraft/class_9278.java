// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The projectiles loaded in a crossbow. */
public final class class_9278 {
    public static final class_9278 field_49298 = new class_9278(List.of());

    private final List<class_1799> projectiles;

    private class_9278(List<class_1799> projectiles) {
        this.projectiles = projectiles;
    }

    public static class_9278 method_57441(List<class_1799> projectiles) {
        List<class_1799> copies = new ArrayList<>();
        for (class_1799 s : projectiles) copies.add(s.method_7972());
        return new class_9278(List.copyOf(copies));
    }

    /** Copies of the loaded stacks. */
    public List<class_1799> method_57437() {
        List<class_1799> out = new ArrayList<>();
        for (class_1799 s : projectiles) out.add(s.method_7972());
        return out;
    }

    public boolean method_57442() {
        return projectiles.isEmpty();
    }
}
