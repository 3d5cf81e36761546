// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The tab player list HUD: only a mixin target here.
public class class_355 {
}
