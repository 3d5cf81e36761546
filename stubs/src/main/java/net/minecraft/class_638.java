// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The client's world: the entities the host adds, its players among them, and the time. */
public class class_638 extends class_1937 {
    public class_638() {
        super();
    }

    /** The players in the world. */
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : entityList) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    /** Every entity, as a copy so callers may add or remove while walking it. */
    public Iterable<class_1297> method_18112() {
        return new ArrayList<>(entityList);
    }

    /** Adds an entity; one with the same id replaces the old one. */
    public void method_53875(class_1297 entity) {
        method_2945(entity.method_5628(), class_1297.class_5529.field_26999);
        entityList.add(entity);
    }

    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 e = method_8469(id);
        if (e == null) return;
        entityList.remove(e);
        e.method_31472();
    }

    /** Sets the world time and the time of day; the flag (whether the day advances) is not used. */
    public void method_29089(long time, long timeOfDay, boolean tickDayTime) {
        this.time = time;
        this.timeOfDay = timeOfDay;
    }

    /** Drops cached biome colours; none are cached here. */
    public void method_23784() {
    }

    /** Client world properties. */
    public static class class_5271 {
    }
}
