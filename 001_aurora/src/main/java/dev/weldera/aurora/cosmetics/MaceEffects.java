/*
 * Holds the mace smash effect catalogue and turns smash events into an effect played for whoever
 * made the smash. The catalogue works like the kill-effect one: immutable built-ins plus a
 * replaceable remote list, merged with remote ids winning, and byId() applying the colorway from
 * the id. Detection keeps one pending smash in static fields: onSmash stores its position and
 * time, onDamage stores a cause and victim, and tick() retries, each of them calling resolve().
 * resolve() pairs smash and cause within 250 ms, falls back to the nearest mace holder, and plays
 * the attacker's assigned effect at the victim or the smash position.
 */
package dev.weldera.aurora.cosmetics;

/**
 * Mace smash effects, rendered through the kill-effect renderer. Built-ins are fallbacks; the
 * remote registry takes precedence and supplies anything new.
 */
public final class MaceEffects {
    /**
     * Static-only holder; never instantiated.
     */
    private MaceEffects() {}

    /** Same shape as {@link KillEffects.Effect}. */
    public record Effect(String id, String label, int argb, java.util.List<Colorways.Way> ways, int accent) {
        /**
         * Same defaults as in KillEffects: no ways and accent 0, so inWay returns this instance.
         */
        public Effect(String id, String label, int argb) { this(id, label, argb, java.util.List.of(), 0); }
        public Effect(String id, String label, int argb, java.util.List<Colorways.Way> ways) { this(id, label, argb, ways, 0); }
        public Effect inWay(String wayId) {
            if (ways.isEmpty()) return this;
            Colorways.Way w = Colorways.pick(ways, wayId);
            // Alpha from the base tint, RGB from the way's inner colour, accent from its outer
            // colour; e.g. base 0xFF000000 with inner 0x00ABCDEF gives 0xFFABCDEF.
            return new Effect(id, label, (argb & 0xFF000000) | (w.inner() & 0xFFFFFF), ways, w.outer());
        }
    }

    /**
     * Thirteen built-ins with ids prefixed mace_, which play() switches on; their way ids drop the
     * prefix, so way and design ids differ here.
     */
    private static final java.util.List<Effect> ALL = java.util.List.of(
        new Effect("mace_slam", "Slam", -5720, java.util.List.of(
            Colorways.way("slam", "Slam", -5720, 0), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672), Colorways.way("gold", "Gold", 15252026, 16773296),
            Colorways.way("ice", "Ice", 9361663, 15268095))),
        new Effect("mace_quake", "Quake", -4021887, java.util.List.of(
            Colorways.way("quake", "Quake", -4021887, 0), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162))),
        new Effect("mace_thunder", "Thunder", -6301441, java.util.List.of(
            Colorways.way("thunder", "Thunder", -6301441, 0), Colorways.way("rose", "Rose", 16739996, 16765152),
            Colorways.way("ink", "Ink", 6972544, 1710116), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296))),
        new Effect("mace_crater", "Crater", -4610161, java.util.List.of(
            Colorways.way("crater", "Crater", -4610161, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("mace_nova", "Nova", -4745994, java.util.List.of(
            Colorways.way("nova", "Nova", -4745994, 0), Colorways.way("rose", "Rose", 16739996, 16765152),
            Colorways.way("ink", "Ink", 6972544, 1710116), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296))),
        new Effect("mace_meteor", "Meteor", -42466, java.util.List.of(
            Colorways.way("meteor", "Meteor", -42466, 0), Colorways.way("gold", "Gold", 15252026, 16773296),
            Colorways.way("ice", "Ice", 9361663, 15268095), Colorways.way("toxic", "Toxic", 10288956, 15269808),
            Colorways.way("mint", "Mint", 4980648, 13631464))),
        new Effect("mace_frostbite", "Frostbite", -3149825, java.util.List.of(
            Colorways.way("frostbite", "Frostbite", -3149825, 0), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672))),
        new Effect("mace_rupture", "Rupture", -7644202, java.util.List.of(
            Colorways.way("rupture", "Rupture", -7644202, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("mace_spikes", "Spikes", -4602672, java.util.List.of(
            Colorways.way("spikes", "Spikes", -4602672, 0), Colorways.way("toxic", "Toxic", 10288956, 15269808),
            Colorways.way("mint", "Mint", 4980648, 13631464), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152))),
        new Effect("mace_vortex", "Vortex", -9516033, java.util.List.of(
            Colorways.way("vortex", "Vortex", -9516033, 0), Colorways.way("toxic", "Toxic", 10288956, 15269808),
            Colorways.way("mint", "Mint", 4980648, 13631464), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152))),
        new Effect("mace_bloom", "Bloom", -32828, java.util.List.of(
            Colorways.way("bloom", "Bloom", -32828, 0), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672))),
        new Effect("mace_starburst", "Starburst", -10133, java.util.List.of(
            Colorways.way("starburst", "Starburst", -10133, 0), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("void", "Void", 9133014, 2756672), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("rose", "Rose", 16739996, 16765152))),
        new Effect("mace_abyss", "Abyss", -12899733, java.util.List.of(
            Colorways.way("abyss", "Abyss", -12899733, 0), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672), Colorways.way("gold", "Gold", 15252026, 16773296),
            Colorways.way("ice", "Ice", 9361663, 15268095)))
    );

    /**
     * Copy-on-write remote catalogue, read by all(), design() and remoteIds() while registerRemote
     * may replace it.
     */
    private static final java.util.List<Effect> EXTRA = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void registerRemote(java.util.List<Effect> items) {
        // Whole replacement: an empty list leaves only the built-ins.
        EXTRA.clear();
        EXTRA.addAll(items);
    }

    /**
     * Sorted ids of remote entries only, in a fresh list.
     */
    public static java.util.List<String> remoteIds() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Effect t : EXTRA) out.add(t.id());
        java.util.Collections.sort(out);
        return out;
    }

    public static java.util.List<Effect> all() {
        // Returns the immutable built-in list itself when nothing remote is loaded.
        if (EXTRA.isEmpty()) return ALL;
        java.util.List<Effect> out = new java.util.ArrayList<>();
        // Built-ins not shadowed by a remote id keep their order, then every remote entry is
        // appended; e.g. remote [mace_bloom] gives the 12 other built-ins followed by the remote
        // bloom.
        for (Effect x : ALL) {
            boolean shadowed = false;
            for (Effect r : EXTRA) if (r.id().equals(x.id())) { shadowed = true; break; }
            if (!shadowed) out.add(x);
        }
        out.addAll(EXTRA);
        return out;
    }

    /** Bare design by id (ways unresolved — for the editor). */
    public static Effect design(String id) {
        // Empty ids, which effectFor returns for hidden or unassigned players, stop here with
        // null, so resolve() plays nothing.
        if (id == null || id.isEmpty()) return null;
        String d = Colorways.designOf(id);
        // Remote first, so a remote design overrides the built-in with the same id.
        for (Effect r : EXTRA) if (r.id().equals(d)) return r;
        for (Effect e : ALL) if (e.id().equals(d)) return e;
        return null;
    }

    /** Shipped/effective form (tint + ways resolved to the way embedded in the id). */
    public static Effect byId(String id) {
        Effect e = design(id);
        // Null when the design is unknown; otherwise the design recoloured to the way Colorways
        // finds in the id.
        return e == null ? null : e.inWay(Colorways.wayOf(id));
    }

    // ----- detection: a smash position is paired with a damage event naming the attacker, or
    //       falls back to the nearest mace holder, within PAIR_MS. -----

    private static final long DEBOUNCE_MS = 120;
    /**
     * Time of the last played effect; 0 at start so the first smash is never debounced, and
     * updated only when an effect actually plays.
     */
    private static long lastFired;
    private static net.minecraft.class_243 pendingAt;   // smash position, awaiting an attacker
    /**
     * Heavy flag of the pending smash, turned into power 1.9 instead of 1.0 when it resolves.
     */
    private static boolean pendingHeavy;
    /**
     * Arrival time of the pending smash; it expires PAIR_MS later.
     */
    private static long pendingSoundMs;
    private static int pendingCause;     // attacker entity id (0 = unknown)
    /**
     * Victim entity id from the latest damage event with a cause, or 0; used to place the effect
     * on the victim.
     */
    private static int pendingVictim;
    /**
     * Arrival time of the cause and victim; both are trusted only within PAIR_MS of it.
     */
    private static long pendingCauseMs;
    private static final long PAIR_MS = 250; // max sound<->damage gap to trust a smash

    /** Once per client tick: retries a pending smash. */
    public static void tick() {
        if (pendingAt != null) resolve(); // causes that arrived after the sound still get caught
    }

    /** A smash at {@code at}; heavy smashes play at higher power. */
    public static void onSmash(net.minecraft.class_243 at, boolean heavy) {
        // A new smash replaces any pending one and restarts its window; a cause recorded up to
        // PAIR_MS earlier can still pair with it.
        pendingAt = at;
        pendingHeavy = heavy;
        pendingSoundMs = System.currentTimeMillis();
        resolve();
    }

    /** Damage event naming its cause; paired with a pending smash to find the attacker. */
    public static void onDamage(int victimId, int causeId) {
        // Damage without a known cause is ignored, leaving any earlier cause in place; unlike
        // KillEffects.onDamage it clears nothing.
        if (causeId <= 0) return;
        pendingCause = causeId;
        pendingVictim = victimId;
        pendingCauseMs = System.currentTimeMillis();
        // With no smash pending this only stores the cause, and a smash within PAIR_MS pairs with
        // it. Example: damage at t=1000 and smash at t=1100 give a cause age of 100 ms, so the
        // attacker is found at once.
        resolve();
    }

    private static void resolve() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Nothing to do without a self entity, a world or a pending smash.
        if (mc.field_1724 == null || mc.field_1687 == null || pendingAt == null) return;
        long now = System.currentTimeMillis();
        // While debounced the smash stays pending and tick() retries it, but only inside its own
        // window. Example: an effect fired at t=0 and a smash at t=50 can play from t=120, as that
        // is still within 250 ms of t=50.
        if (now - lastFired < DEBOUNCE_MS) return;
        // An expired smash is dropped, while the cause fields stay for a later smash to pair with.
        if (now - pendingSoundMs > PAIR_MS) { pendingAt = null; return; }
        net.minecraft.class_1657 attacker = null;
        // A recent cause that resolves to the player type wins outright; it is not checked for
        // holding a mace.
        if (pendingCause > 0 && now - pendingCauseMs <= PAIR_MS
            && mc.field_1687.method_8469(pendingCause) instanceof net.minecraft.class_1657 p) {
            attacker = p;
        } else if (now - pendingSoundMs > 60) { // instant window: sound+pos out-race the packet
            // nearest nearby mace-wielder is the most likely smasher
            double best = 36.0;
            for (net.minecraft.class_1657 other : mc.field_1687.method_18456()) {
                // Entities not holding the field_49814 item are skipped.
                if (!other.method_6047().method_31574(net.minecraft.class_1802.field_49814)) continue;
                double d = other.method_73189().method_1025(pendingAt);
                if (d < best) { best = d; attacker = other; }
            }
        }
        // With no attacker the smash stays pending; a later onDamage or tick() may still resolve
        // it within PAIR_MS, and during the first 60 ms only a cause can.
        if (attacker == null) return;
        net.minecraft.class_243 at = pendingAt;
        // The effect is placed on the victim when it is as recent as the cause and still resolves,
        // otherwise at the smash position.
        if (pendingVictim > 0 && now - pendingCauseMs <= PAIR_MS
            && mc.field_1687.method_8469(pendingVictim) != null)
            at = mc.field_1687.method_8469(pendingVictim).method_73189();
        // Pending state is copied and cleared before the effect lookup, so one smash resolves at
        // most once even when no effect is assigned.
        boolean heavy = pendingHeavy;
        pendingAt = null;
        pendingCause = 0;
        pendingVictim = 0;
        Effect fx = byId(effectFor(attacker.method_5667(), attacker == mc.field_1724));
        // With no assigned effect nothing plays and lastFired is unchanged, so the debounce does
        // not hold back the next smash.
        if (fx == null) return;
        lastFired = now;
        play(mc.field_1687, fx, at, heavy ? 1.9f : 1.0f);
    }

    private static void play(net.minecraft.class_638 world, Effect fx, net.minecraft.class_243 at, float power) {
        dev.weldera.aurora.render.KillEffectRenderer.spawn(fx.id(), fx.argb(), fx.accent(), at, power);
        // one impact sound per style; pitch drops as power rises
        float pitch = Math.max(0.6f, 1.5f - power * 0.35f);
        switch (fx.id()) {
            case "mace_thunder" -> sound(world, at, net.minecraft.class_3417.field_14865, 0.35f, pitch + 0.3f);
            case "mace_vortex" -> sound(world, at, net.minecraft.class_3417.field_49784, 0.8f, pitch);
            case "mace_nova", "mace_bloom", "mace_starburst" -> sound(world, at, net.minecraft.class_3417.field_26980, 0.7f, pitch + 0.2f);
            case "mace_spikes" -> sound(world, at, net.minecraft.class_3417.field_28033, 0.8f, pitch);
            case "mace_abyss" -> sound(world, at, net.minecraft.class_3417.field_14716, 0.22f, pitch + 0.5f);
            // Quake and crater choose their sound by power, so a heavy smash at 1.9 takes the
            // first and a normal one at 1.0 the second.
            case "mace_quake", "mace_crater" -> sound(world, at, power > 1.3f
                ? net.minecraft.class_3417.field_49924 : net.minecraft.class_3417.field_49785, 0.9f, pitch);
            // Any other id, including slam, meteor, frostbite, rupture and remote-only designs,
            // uses this default.
            default -> sound(world, at, net.minecraft.class_3417.field_15152.comp_349(), 0.35f, pitch + 0.5f);
        }
    }

    private static void sound(net.minecraft.class_638 world, net.minecraft.class_243 at, net.minecraft.class_3414 e, float vol, float pitch) {
        // Plays at the vector's three coordinates with the same category as the kill-effect
        // sounds.
        world.method_8486(at.field_1352, at.field_1351, at.field_1350, e, net.minecraft.class_3419.field_15248, vol, pitch, false);
    }

    /**
     * Effect ids set for other players, keyed by UUID; read only when showOthers() is on.
     */
    private static final java.util.Map<java.util.UUID, String> REMOTE = new java.util.concurrent.ConcurrentHashMap<>();
    /** Search radius for the nearest mace holder (used squared in resolve). */
    private static final double ATTACKER_RADIUS = 6.0;

    public static String effectFor(java.util.UUID player, boolean isSelf) {
        // The own effect comes from Cosmetics whatever the show-others setting.
        if (isSelf) return dev.weldera.aurora.cosmetics.Cosmetics.getOwnMaceEffect();
        // An empty id makes byId give null, so hidden or unassigned players produce no effect.
        if (!dev.weldera.aurora.cosmetics.Cosmetics.showOthers()) return "";
        return REMOTE.getOrDefault(player, "");
    }

    public static void setRemote(java.util.UUID player, String id) {
        if (player == null) return;
        // A null or empty id removes the entry, so clearing an assignment and never having one
        // behave alike.
        if (id == null || id.isEmpty()) REMOTE.remove(player);
        else REMOTE.put(player, id);
    }

    /**
     * Forgets every remote assignment; the pending-smash state is untouched.
     */
    public static void clearRemote() { REMOTE.clear(); }
}
