// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A screen showing a container's slots.
public abstract class class_465<T> extends class_437 {
    protected int field_2792 = 176, field_2779 = 166;   // background size
    protected class_465(class_2561 title) {
        super(title);
    }
}
