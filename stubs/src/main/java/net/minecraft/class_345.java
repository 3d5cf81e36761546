// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A boss bar as the client sees it: only named by a mixin here.
public class class_345 {
}
