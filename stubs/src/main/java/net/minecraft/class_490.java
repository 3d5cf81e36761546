// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The player's inventory screen.
public class class_490 extends class_465<Object> {
    public class_490() {
        super(class_2561.method_43470("Inventory"));
    }

    // Draws an entity in the given box: world drawing, so nothing here.
    public static void method_2486(class_332 ctx, int x1, int y1, int x2, int y2, int size, float scale,
            float mouseX, float mouseY, class_1309 entity) {}
}
