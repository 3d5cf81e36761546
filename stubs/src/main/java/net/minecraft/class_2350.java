// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public class class_2350 {
    public static class class_2351 {
    }
    public static class class_2353 {
    }
}
