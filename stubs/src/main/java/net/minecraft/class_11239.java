// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// Draws one kind of special GUI element. Drawing is GPU work, so the stand-in renders nothing.
public abstract class class_11239<T extends class_11256> {
    protected class_11239(class_4597.class_4598 vertexConsumers) {
    }

    // The element type this renderer handles.
    public abstract Class<T> method_70903();

    protected abstract void method_70905(T state, class_4587 matrices);

    protected abstract String method_70906();

    public void method_70913(T state, class_11246 guiState, int windowScaleFactor) {}
}
