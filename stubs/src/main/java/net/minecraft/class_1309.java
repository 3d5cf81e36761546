// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Living entity: health, equipment, item use, effects and body/head rotation. */
public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    protected final Map<class_1294.Type, class_1293> effects = new LinkedHashMap<>();
    protected class_1268 activeHand = class_1268.field_5808;
    protected class_1799 field_6277 = class_1799.field_8037;
    protected int field_6222;
    protected boolean blocking;
    protected boolean gliding;
    protected int glidingTicks;
    protected class_1306 mainArm = class_1306.field_6183;
    protected float health = 20.0f;

    public int field_6235;
    public int field_6213;
    public float field_6220;
    public float field_6283;
    public float field_6259;
    public float field_6241;
    public boolean field_6252;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_29504() { return health <= 0.0f; }

    @Override
    public boolean method_5805() { return super.method_5805() && health > 0.0f; }

    @Override
    protected float eyeHeight() { return method_17682() * 0.9f; }

    @Override
    public void method_5636(float yaw) { field_6283 = yaw; }

    @Override
    public void method_5847(float yaw) { field_6241 = yaw; }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_59958() { return method_6047(); }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5810 ? method_6079() : method_6047();
    }

    public class_1306 method_6068() { return mainArm; }

    public class_1268 method_6058() { return activeHand; }
    public class_1799 method_6030() { return field_6277; }
    public boolean method_6115() { return !field_6277.method_7960(); }
    public int method_6014() { return field_6222; }

    // Status byte: the item in use was finished (eaten or drunk).
    private static final byte ITEM_USE_FINISHED = 9;

    @Override
    public void method_5711(byte status) {
        if (status != ITEM_USE_FINISHED || !method_6115()) return;
        class_1799 used = field_6277;
        used.shrink(1);
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
    }
    public boolean method_6039() { return blocking; }
    /** Host: raises or lowers a shield. */
    public void setBlocking(boolean blocking) { this.blocking = blocking; }

    public boolean method_6128() { return gliding; }
    public int method_6003() { return glidingTicks; }
    public void method_66281() {
        gliding = false;
        glidingTicks = 0;
    }

    /** How far the body leans into a swim, 0..1; the stand-in does not swim. */
    public float method_6024(float delta) { return 0.0f; }

    public class_1293 method_6112(class_6880<class_1294.Type> effect) { return effects.get(effect.comp_349()); }
    public Collection<class_1293> method_6026() { return effects.values(); }
    /** Adds or replaces the effect of its type, as the server's effect packet does. */
    public boolean method_6092(class_1293 effect) { effects.put(effect.method_5579().comp_349(), effect); return true; }

    /** Base value of the attribute; items and effects are added by the callers. */
    public double method_45325(class_6880<class_5134.Attribute> attribute) { return attribute.comp_349().base(); }

    /** The ammunition the weapon would fire; the stand-in has no inventory search. */
    public class_1799 method_18808(class_1799 weapon) { return class_1799.field_8037; }
}
