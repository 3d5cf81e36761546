// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public class class_9139<T0, T1> {
}
