// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public interface class_11659 {
    public static class class_11660 {
    }
    public static class class_11947 {
    }
}
