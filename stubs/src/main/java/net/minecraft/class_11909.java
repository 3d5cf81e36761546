// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A click at a GUI position with its mouse button.
public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) {
    public int method_74245() {
        return comp_4800.comp_4801();
    }
}
