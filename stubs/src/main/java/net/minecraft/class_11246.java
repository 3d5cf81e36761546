// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** GUI render state of one frame: keeps the special elements submitted to it. */
public class class_11246 {
    private final List<class_11256> specialElements = new ArrayList<>();

    /** Adds a special element, drawn by the renderer registered for its class. */
    public void method_70922(class_11256 element) {
        specialElements.add(element);
    }
}
