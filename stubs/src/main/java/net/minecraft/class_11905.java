// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A typed character (code point) with its modifier bits.
public record class_11905(int comp_4793, int comp_4794) {
    // Control characters and DEL are not text.
    public boolean method_74227() {
        return comp_4793 >= 32 && comp_4793 != 127 && Character.isValidCodePoint(comp_4793);
    }

    public String method_74226() {
        return Character.isValidCodePoint(comp_4793) ? Character.toString(comp_4793) : "";
    }
}
