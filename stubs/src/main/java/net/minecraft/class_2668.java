// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A game state change (rain, game mode, a projectile hitting a player...). */
public class class_2668 {
    /** An arrow of ours hit a player. */
    public static final Reason field_25651 = new Reason("projectile_hit_player");

    private final Reason reason;

    public class_2668(Reason reason) {
        this.reason = reason;
    }

    public Reason method_11491() {
        return reason;
    }

    /** The kind of change. */
    public record Reason(String name) {
    }
}
