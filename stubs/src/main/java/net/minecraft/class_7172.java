// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** An option value: keeps what is set. */
public class class_7172<T> {
    T field_37868;

    public class_7172(String key, T value) {
        this.field_37868 = value;
    }

    public T method_41753() {
        return field_37868;
    }
}
