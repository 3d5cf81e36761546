// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public class class_10017 {
    public static class class_10018 {
    }
    public static class class_11680 {
    }
}
