// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// What clicking a piece of chat text does.
public interface class_2558 {
    // Opens a file by path.
    record class_10607(String path) implements class_2558 {
    }

    // Runs a command.
    record class_10609(String command) implements class_2558 {
    }
}
