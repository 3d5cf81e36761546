// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** Camera perspective. */
public enum class_5498 {
    FIRST_PERSON,
    /** Third person, behind the player. */
    field_26665;

    public boolean method_31034() {
        return this == FIRST_PERSON;
    }
}
