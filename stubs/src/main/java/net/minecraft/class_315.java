// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Game options: the key bindings, the option values and the enabled resource packs, in memory. */
public class class_315 {
    private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60656("movement"));
    private static final class_304.class_11900 GAMEPLAY = class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));
    private static final class_304.class_11900 INVENTORY = class_304.class_11900.method_74698(class_2960.method_60656("inventory"));

    public final class_304 field_1894 = key("key.forward", 87, MOVEMENT);
    public final class_304 field_1913 = key("key.left", 65, MOVEMENT);
    public final class_304 field_1881 = key("key.back", 83, MOVEMENT);
    public final class_304 field_1849 = key("key.right", 68, MOVEMENT);
    public final class_304 field_1903 = key("key.jump", 32, MOVEMENT);
    public final class_304 field_1832 = key("key.sneak", 340, MOVEMENT);
    public final class_304 field_1867 = key("key.sprint", 341, MOVEMENT);
    /** Attack: left mouse button. */
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, GAMEPLAY);
    /** Hotbar slots 1-9. */
    public final class_304[] field_1852 = new class_304[9];
    /** Every binding; the host appends the registered mod bindings. */
    public class_304[] field_1839;

    /** HUD hidden (F1). */
    public boolean field_1842;
    /** Enabled resource pack ids. */
    public final List<String> field_1887 = new ArrayList<>();

    private final class_7172<Boolean> sneakToggled = new class_7172<>("options.key.toggleSneak", false);
    private final class_7172<Boolean> sprintToggled = new class_7172<>("options.key.toggleSprint", false);
    private final class_7172<Double> gamma = new class_7172<>("options.gamma", 0.5);
    private final class_7172<Integer> viewDistance = new class_7172<>("options.renderDistance", 12);
    private class_5498 perspective = class_5498.FIRST_PERSON;

    public class_315() {
        for (int i = 0; i < 9; i++) field_1852[i] = key("key.hotbar." + (i + 1), 49 + i, INVENTORY);
        List<class_304> all = new ArrayList<>(List.of(field_1886, field_1894, field_1913, field_1881, field_1849,
                field_1903, field_1832, field_1867));
        all.addAll(List.of(field_1852));
        field_1839 = all.toArray(new class_304[0]);
        field_1867.toggled = sprintToggled::method_41753;
        field_1832.toggled = sneakToggled::method_41753;
    }

    private static class_304 key(String name, int code, class_304.class_11900 category) {
        return new class_304(name, class_3675.class_307.field_1668, code, category);
    }

    public class_7172<Boolean> method_42449() {
        return sneakToggled;
    }

    public class_7172<Boolean> method_42450() {
        return sprintToggled;
    }

    public class_7172<Double> method_42473() {
        return gamma;
    }

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** Re-reads options.txt; no file is kept here, so the values in memory stay. */
    public void method_1636() {
    }

    /** Writes options.txt; the values live in memory only. */
    public void method_1640() {
    }
}
