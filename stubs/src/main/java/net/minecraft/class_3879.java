// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A model drawn from a render state of type S. */
public class class_3879<S> {
}
