// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An ender pearl. */
public class class_1776 extends class_1792 {
}
