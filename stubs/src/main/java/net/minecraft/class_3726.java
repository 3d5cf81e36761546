// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** What a shape test is made for; here only the context of no entity exists. */
public interface class_3726 {
    class_3726 ABSENT = new class_3726() {
    };

    static class_3726 method_16194() {
        return ABSENT;
    }
}
