// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

public class class_10197 {
}
