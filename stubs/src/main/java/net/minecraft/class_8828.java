// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Literal text content.
public interface class_8828 extends class_7417 {
    String comp_737();

    @Override
    default String text() {
        return comp_737();
    }

    record Literal(String comp_737) implements class_8828 {
    }
}
