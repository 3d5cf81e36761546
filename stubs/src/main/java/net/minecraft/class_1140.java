// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** The sound engine. There is no audio here, so nothing plays. */
public class class_1140 {
}
