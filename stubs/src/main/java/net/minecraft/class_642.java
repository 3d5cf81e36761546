// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A server entry: only its address is kept. */
public class class_642 {
    public String field_3761;

    public class_642(String name, String address, class_8678 type) {
        this.field_3761 = address;
    }

    /** Where the entry comes from. */
    public enum class_8678 {
        /** Typed in or from the server list. */
        field_45611
    }
}
