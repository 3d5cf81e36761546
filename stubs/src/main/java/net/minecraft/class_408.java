// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// The chat screen: a focused text field along the bottom, starting with the given text.
public class class_408 extends class_437 {
    protected class_342 field_2382;
    private final String initialText;

    public class_408(String initialText) {
        super(class_2561.method_43470("Chat"));
        this.initialText = initialText;
    }

    @Override
    protected void method_25426() {
        field_2382 = method_37063(new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat")));
        field_2382.method_1852(initialText);
        setFocused(field_2382);
    }

    @Override
    public boolean method_25421() { return false; }
}
