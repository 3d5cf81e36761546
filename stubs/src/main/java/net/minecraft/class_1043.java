// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.function.Supplier;

// A texture backed by an image in memory. Uploading is GPU work and does nothing.
public class class_1043 implements AutoCloseable {
    private final Supplier<String> name;
    private class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    public class_1011 method_4525() { return image; }

    public void method_4524() {
        if (image == null) throw new IllegalStateException("Texture " + name.get() + " has no image");
    }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
