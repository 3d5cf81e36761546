// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * World: block states kept in a map by position (air where none is set), the entity list,
 * dimension, weather and time. Particles and sounds are not played.
 */
public abstract class class_1937 implements class_1920 {
    private static final class_5321<class_2378<class_1937>> DIMENSION = class_5321.method_29180(class_2960.method_60656("dimension"));
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSION, class_2960.method_60656("the_end"));

    // Built height of the worlds here.
    private static final int BOTTOM_Y = -64;
    private static final int TOP_Y = 320;

    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    /** Every entity in the world; the client world adds to and removes from it. */
    protected final List<class_1297> entityList = new ArrayList<>();
    protected class_5321<class_1937> registryKey;
    private final boolean client;
    protected float rainGradient;
    protected float thunderGradient;
    protected long time;
    protected long timeOfDay;
    public final class_5819 field_9229 = class_5819.create();

    protected class_1937(class_5321<class_1937> registryKey, boolean client) {
        this.registryKey = registryKey;
        this.client = client;
    }

    /** A client world in the overworld. */
    protected class_1937() {
        this(field_25179, true);
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public class_1937.Dimension method_8597() {
        return new Dimension(registryKey != field_25180 && registryKey != field_25181, registryKey == field_25180);
    }

    public boolean method_8608() {
        return client;
    }

    public boolean method_22340(class_2338 pos) {
        return pos.method_10264() >= BOTTOM_Y && pos.method_10264() < TOP_Y;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).fluid();
    }

    /** Sets a block; the flags (neighbour updates, redraw) mean nothing here. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (!method_22340(pos)) return false;
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos.method_10062(), state);
        return true;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    public Attributes method_75728() {
        return new Attributes();
    }

    public class_7923.Dynamic method_30349() {
        return class_7923.Dynamic.INSTANCE;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entityList) {
            if (e != except && e.method_5829().method_994(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, e -> true);
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entityList) {
            if (type.isInstance(e) && e.method_5829().method_994(box) && predicate.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> List<T> method_18023(class_1299<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entityList) {
            if (e.method_5864() == type && e.method_5829().method_994(box) && predicate.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** First non-air block on the segment, as a full cube; a miss at {@code to} when none. */
    class_3965 blockRaycast(class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        int steps = Math.max(1, (int) Math.ceil(len * 16));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_1019(d.method_1021((double) i / steps));
            class_2338 pos = new class_2338(class_3532.method_15357(p.field_1352), class_3532.method_15357(p.field_1351),
                    class_3532.method_15357(p.field_1350));
            if (pos.equals(last)) continue;
            last = pos;
            if (method_8320(pos).method_26215()) continue;
            class_243 hit = new class_238(pos).method_992(from, to).orElse(p);
            class_243 c = pos.method_46558();
            class_2350 side = class_2350.method_10142(hit.field_1352 - c.field_1352, hit.field_1351 - c.field_1351,
                    hit.field_1350 - c.field_1350);
            return new class_3965(hit, side, pos, false);
        }
        class_2350 facing = class_2350.method_10142(-d.field_1352, -d.field_1351, -d.field_1350);
        return class_3965.missed(to, facing, new class_2338(class_3532.method_15357(to.field_1352),
                class_3532.method_15357(to.field_1351), class_3532.method_15357(to.field_1350)));
    }

    /**
     * Returns the stored value and ignores delta. Minecraft blends the previous and current rain
     * gradient by delta.
     */
    public float method_8430(float delta) {
        return rainGradient;
    }

    /**
     * Returns the stored thunder value as it is. Minecraft blends it by delta and also multiplies
     * it by the rain gradient.
     */
    public float method_8478(float delta) {
        return thunderGradient;
    }

    /**
     * Stores the value without clamping. Minecraft clamps it to 0..1 and sets the previous
     * gradient to the same value.
     */
    public void method_8519(float gradient) {
        rainGradient = gradient;
    }

    public void method_8496(float gradient) {
        thunderGradient = gradient;
    }

    public long method_75260() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    /** Nothing is drawn, so particles are dropped. */
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** No sound system here: sounds are dropped. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume,
                            float pitch, boolean useDistance) {
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
    }

    /** World events are sounds and particles only, so they are dropped. */
    public void method_20290(int eventId, class_2338 pos, int data) {
    }

    /** Dimension type flags. */
    public record Dimension(boolean comp_642, boolean comp_643) {
    }

    /** Environment attributes of this world's dimension. */
    public final class Attributes {
        private Attributes() {
        }

        /** The attribute's value at {@code pos}; anchors work only in the Nether. */
        public Object method_75697(class_12206 attribute, class_2338 pos) {
            if (attribute == class_12206.field_63757) return registryKey == field_25180;
            return null;
        }
    }

    public class_5819 method_8409() {
        return field_9229;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 e : entityList) if (e.method_5628() == id) return e;
        return null;
    }

    public class_1657 method_18470(java.util.UUID uuid) {
        for (class_1297 e : entityList) if (e instanceof class_1657 p && p.method_5667().equals(uuid)) return p;
        return null;
    }

    /**
     * Only the start and end of the context are used. Every non-air block counts as a full cube,
     * fluids included. Minecraft instead applies the context's shape and fluid settings to each
     * block's own shape.
     */
    public class_3965 method_17742(class_3959 context) {
        return blockRaycast(context.start(), context.end());
    }
}
