// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** One block changed. */
public class class_2626 {
    private final class_2338 pos;
    private final class_2680 state;

    public class_2626(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }

    public class_2338 method_11309() {
        return pos;
    }

    public class_2680 method_11308() {
        return state;
    }
}
