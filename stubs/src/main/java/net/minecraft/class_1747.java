// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An item that places a block. */
public class class_1747 extends class_1792 {
    public class_1747(class_2248 block) {
    }
}
