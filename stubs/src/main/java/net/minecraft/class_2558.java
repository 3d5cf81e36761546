// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public class class_2558 {
    public static class class_10607 {
    }
    public static class class_10609 {
    }
}
