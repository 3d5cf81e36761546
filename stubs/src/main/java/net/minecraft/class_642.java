// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A server entry: name, address and kind. */
public class class_642 {
    public String name;
    public String field_3761;
    private final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.name = name;
        this.field_3761 = address;
        this.type = type;
    }

    public class_8678 type() {
        return type;
    }

    /** Where the entry comes from. */
    public enum class_8678 {
        LAN,
        /** Typed in or from the server list. */
        field_45611
    }
}
