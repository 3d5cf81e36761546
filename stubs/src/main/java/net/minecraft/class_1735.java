// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A slot in a container screen: where it is drawn and what it holds. */
public class class_1735 {
    public final int field_7873;
    public final int field_7872;
    private class_1799 stack = class_1799.field_8037;

    public class_1735(int x, int y) {
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stack;
    }
}
