// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A thrown item (pearl, bottle, potion): keeps the stack it was made from. */
public abstract class class_3857 extends class_1676 {
    private class_1799 stack = class_1799.field_8037;

    protected class_3857(class_1299<? extends class_3857> type, class_1937 world) {
        super(type, world);
    }

    /** Thrown by {@code owner}: starts just below its eyes. */
    protected class_3857(class_1299<? extends class_3857> type, class_1309 owner, class_1937 world, class_1799 stack) {
        this(type, world);
        class_243 at = owner.method_33571().method_1023(0.0, 0.1, 0.0);
        method_5808(at.field_1352, at.field_1351, at.field_1350, owner.method_36454(), owner.method_36455());
        method_7432(owner);
        this.stack = stack.method_7972();
    }

    /** Made at {@code pos} from {@code stack}, with no owner yet. */
    class_3857(class_1299<? extends class_3857> type, class_1937 world, class_243 pos, class_1799 stack) {
        this(type, world);
        method_5808(pos.field_1352, pos.field_1351, pos.field_1350, 0.0f, 0.0f);
        this.stack = stack.method_7972();
    }

    public class_1799 method_7495() {
        return stack;
    }
}
