// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/**
 * A baked quad. The mod only copies quads, changing the tint index, so the other parts are kept
 * as given.
 */
public record class_777(Object comp_5238, Object comp_5239, Object comp_5240, Object comp_5241,
                        Object comp_5242, Object comp_5243, Object comp_5244, Object comp_5245,
                        int tintIndex, Object comp_3723, Object comp_3724, Object comp_3725, Object comp_3726) {
    /** Has a tint index. */
    public boolean method_3360() {
        return tintIndex != -1;
    }
}
