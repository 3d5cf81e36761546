// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The connection to a server: its player list. Nothing goes over a network here. */
public class class_634 {
    private final Map<UUID, class_640> players = new ConcurrentHashMap<>();

    /** Host: lists a player. */
    public void addPlayer(class_640 entry) {
        players.put(entry.method_2966().id(), entry);
    }

    public class_640 method_2871(UUID id) {
        return players.get(id);
    }

    public Collection<class_640> method_2880() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    /** A chat message. */
    public void method_45729(String message) {
    }

    /** A command, without its slash. */
    public void method_45730(String command) {
    }
}
