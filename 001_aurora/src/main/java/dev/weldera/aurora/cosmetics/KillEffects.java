/*
 * Holds the kill-effect catalogue and decides, on each death the client sees, whether and which
 * effect to play at the victim's position. Effects come from an immutable built-in list and a
 * replaceable remote list. all(), design() and byId() merge the two, with remote entries winning
 * on equal ids, and byId() applies the colorway named in the id through Effect.inWay. Combat hooks
 * fill shared static state: onDamage records a per-victim blame, and onAttack and onCombat stamp
 * hit and combat times. onDeath reads that state in order (blame, then a recent direct hit, then
 * nearby combat) and plays the chosen effect's visuals and sound through play().
 */
package dev.weldera.aurora.cosmetics;

/**
 * Registry of kill-effect designs. Built-ins are fallbacks; the remote registry
 * ({@link #registerRemote}) takes precedence and supplies anything new.
 */
public final class KillEffects {

    /**
     * One triggerable design. {@code argb} is the inner tint, {@code accent} the ways-mode OUTER colour;
     * {@code ways} empty = single look.
     */
    public record Effect(String id, String label, int argb, java.util.List<Colorways.Way> ways, int accent) {
        /**
         * Shorthand with no colorways and accent 0, so inWay returns this same design for any way
         * id.
         */
        public Effect(String id, String label, int argb) { this(id, label, argb, java.util.List.of(), 0); }
        /**
         * Gives colorways but leaves accent at 0; the accent only gets a value once inWay resolves
         * a way.
         */
        public Effect(String id, String label, int argb, java.util.List<Colorways.Way> ways) { this(id, label, argb, ways, 0); }

        /** This design recoloured in the chosen colorway (alpha of the base tint is kept). */
        public Effect inWay(String wayId) {
            // A single-look design has nothing to recolour, so the same instance comes back
            // whatever way id is asked for.
            if (ways.isEmpty()) return this;
            Colorways.Way w = Colorways.pick(ways, wayId);
            // Keeps the top byte of the base tint and takes the low 24 bits from the way's inner
            // colour; the way's outer colour becomes the accent. Example: base 0xFF112233 with
            // inner 0x00445566 gives argb 0xFF445566, so way colours need no alpha of their own.
            return new Effect(id, label, (argb & 0xFF000000) | (w.inner() & 0xFFFFFF), ways, w.outer());
        }
    }

    /**
     * Built-in designs in display order, immutable, and returned as-is by all() when no remote
     * catalogue is loaded; each design's first way repeats the design's own tint.
     */
    private static final java.util.List<Effect> ALL = java.util.List.of(
        new Effect("lightning", "Lightning", -6301441, java.util.List.of(
            Colorways.way("lightning", "Lightning", -6301441, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("soul", "Soul", -8395816, java.util.List.of(
            Colorways.way("soul", "Soul", -8395816, 0), Colorways.way("toxic", "Toxic", 10288956, 15269808),
            Colorways.way("mint", "Mint", 4980648, 13631464), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152))),
        new Effect("void", "Void", -7644202, java.util.List.of(
            Colorways.way("void", "Void", -7644202, 0), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("toxic", "Toxic", 10288956, 15269808), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162))),
        new Effect("totem", "Totem", -10299029, java.util.List.of(
            Colorways.way("totem", "Totem", -10299029, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("nova", "Nova", -10133, java.util.List.of(
            Colorways.way("nova", "Nova", -10133, 0), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162), Colorways.way("rose", "Rose", 16739996, 16765152),
            Colorways.way("ink", "Ink", 6972544, 1710116))),
        new Effect("rain", "Rain", -7415553, java.util.List.of(
            Colorways.way("rain", "Rain", -7415553, 0), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162))),
        new Effect("spiral", "Spiral", -4174849, java.util.List.of(
            Colorways.way("spiral", "Spiral", -4174849, 0), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672))),
        new Effect("fountain", "Fountain", -11796568, java.util.List.of(
            Colorways.way("fountain", "Fountain", -11796568, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("shatter", "Shatter", -3149825, java.util.List.of(
            Colorways.way("shatter", "Shatter", -3149825, 0), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162), Colorways.way("rose", "Rose", 16739996, 16765152),
            Colorways.way("ink", "Ink", 6972544, 1710116))),
        new Effect("pulse", "Pulse", -37220, java.util.List.of(
            Colorways.way("pulse", "Pulse", -37220, 0), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808), Colorways.way("mint", "Mint", 4980648, 13631464),
            Colorways.way("ember", "Ember", 16742972, 16769162))),
        new Effect("ash", "Ash", -6647930, java.util.List.of(
            Colorways.way("ash", "Ash", -6647930, 0), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672), Colorways.way("gold", "Gold", 15252026, 16773296),
            Colorways.way("ice", "Ice", 9361663, 15268095))),
        new Effect("starfall", "Starfall", -2878, java.util.List.of(
            Colorways.way("starfall", "Starfall", -2878, 0), Colorways.way("toxic", "Toxic", 10288956, 15269808),
            Colorways.way("mint", "Mint", 4980648, 13631464), Colorways.way("ember", "Ember", 16742972, 16769162),
            Colorways.way("rose", "Rose", 16739996, 16765152))),
        new Effect("riptide", "Riptide", -12787457, java.util.List.of(
            Colorways.way("riptide", "Riptide", -12787457, 0), Colorways.way("void", "Void", 9133014, 2756672),
            Colorways.way("gold", "Gold", 15252026, 16773296), Colorways.way("ice", "Ice", 9361663, 15268095),
            Colorways.way("toxic", "Toxic", 10288956, 15269808))),
        new Effect("infinite_void", "Infinite Void", -5717761, java.util.List.of(
            Colorways.way("infinite_void", "Infinite_void", -5717761, 0), Colorways.way("ink", "Ink", 6972544, 1710116),
            Colorways.way("void", "Void", 9133014, 2756672), Colorways.way("gold", "Gold", 15252026, 16773296),
            Colorways.way("ice", "Ice", 9361663, 15268095)))
    );

    /**
     * Remote catalogue as a copy-on-write list, so loops in all(), design() and remoteIds()
     * iterate a stable snapshot while registerRemote changes its contents.
     */
    private static final java.util.List<Effect> EXTRA = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Replace the remote catalogue. */
    public static void registerRemote(java.util.List<Effect> items) {
        // Clears before adding, so each call replaces the whole remote set rather than merging; an
        // empty list falls back to the built-ins alone.
        EXTRA.clear();
        EXTRA.addAll(items);
    }

    /**
     * Ids of the remote catalogue only, in a new list sorted alphabetically; duplicate ids in the
     * remote list are kept.
     */
    public static java.util.List<String> remoteIds() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Effect t : EXTRA) out.add(t.id());
        java.util.Collections.sort(out);
        return out;
    }

    /** Complete list: remote overrides same-id built-ins. */
    public static java.util.List<Effect> all() {
        // Without remote entries the immutable built-in list itself is returned, so callers must
        // not modify the result.
        if (EXTRA.isEmpty()) return ALL;
        java.util.List<Effect> out = new java.util.ArrayList<>();
        // Keeps each built-in whose id no remote entry uses, in built-in order, then appends
        // remote entries in registration order. Example: remote [soul, frost] yields the 13 other
        // built-ins, then the remote soul, then frost.
        for (Effect x : ALL) {
            boolean shadowed = false;
            for (Effect r : EXTRA) if (r.id().equals(x.id())) { shadowed = true; break; }
            if (!shadowed) out.add(x);
        }
        out.addAll(EXTRA);
        return out;
    }

    /** The bare design by id — no concrete colorway (ways stay unresolved for the UI picker). */
    public static Effect design(String id) {
        // Null and empty ids mean no effect, which is how an unassigned player ends up with
        // nothing played.
        if (id == null || id.isEmpty()) return null;
        String d = Colorways.designOf(id);
        // Remote is searched first, so a remote design with the same id replaces the built-in, as
        // in all().
        for (Effect r : EXTRA) if (r.id().equals(d)) return r;
        for (Effect e : ALL) if (e.id().equals(d)) return e;
        return null;
    }

    /** The effect an item plays (colorway-aware): design tint, ways resolved to the id's current way. */
    public static Effect byId(String id) {
        Effect e = design(id);
        // Lookup uses the design part of the id and the recolour uses its way part, both as
        // Colorways reports them; an unknown design gives null rather than a default.
        return e == null ? null : e.inWay(Colorways.wayOf(id));
    }

    /** victim → when we last hit them (for combat attribution beyond death-radius). */
    private static final java.util.Map<java.util.UUID, Long> HIT = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Time of the latest combat event from onCombat or onAttack, volatile because it is written
     * and read without locking; it starts at 0, so nearby credit fails until some combat is seen.
     */
    private static volatile long lastCombat;
    /**
     * Block distance for nearby credit; onDeath compares squared distance against its square, 144.
     */
    private static final double COMBAT_RADIUS = 12.0;

    /** Marks recent combat activity. */
    public static void onCombat() {
        // Feeds only the nearby check in onDeath and credits no particular victim.
        lastCombat = System.currentTimeMillis();
    }

    /** Last damage cause per victim; consumed on death and only trusted for a few seconds. */
    private static final java.util.Map<Integer, Blame> BLAME = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cause entity id paired with the time it was recorded, so stale blame can be rejected.
     */
    private record Blame(int causeId, long at) {}

    /**
     * A newer damage event for the same victim overwrites the older blame, so only the last hit
     * with a known cause counts.
     */
    public static void onDamage(int victimId, int causeId) {
        // A hit without a known cause clears any earlier blame.
        if (causeId <= 0) { BLAME.remove(victimId); return; }
        BLAME.put(victimId, new Blame(causeId, System.currentTimeMillis()));
    }

    /** The player flagged for the lethal hit on this victim, consumed on death. */
    private static net.minecraft.class_1657 blamedFor(net.minecraft.class_1657 victim) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null) return null;
        // Removing the entry consumes it even when it is too old, so a later death under the same
        // entity id cannot reuse it.
        Blame b = BLAME.remove(victim.method_5628());
        // Blame older than 4000 ms is ignored; the window matches CREDIT_MS but is written as its
        // own literal.
        if (b == null || System.currentTimeMillis() - b.at() > 4_000L) return null;
        // Only a cause that resolves in the current world to the victim's own type counts; any
        // other entity or a missing id gives no blame.
        return mc.field_1687.method_8469(b.causeId()) instanceof net.minecraft.class_1657 k ? k : null;
    }

    /** How long a recent hit or nearby combat still credits a death to us. */
    private static final long CREDIT_MS = 4_000;
    /**
     * Stamps a hit on this victim plus general combat activity; a null victim still counts as
     * combat for the nearby check.
     */
    public static void onAttack(java.util.UUID victim) {
        if (victim != null) HIT.put(victim, System.currentTimeMillis());
        lastCombat = System.currentTimeMillis();
    }

    public static void onDeath(net.minecraft.class_1657 victim) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Nothing plays without a victim, a self entity or a world to play in.
        if (victim == null || mc.field_1724 == null || mc.field_1687 == null) return;
        // The death of field_1724, the entity treated as self below, never triggers an effect.
        if (victim == mc.field_1724) return;
        // The death is YOURS if you dealt the lethal hit (exact) or hit them very recently (loaded)
        //  or you're brawling nearby (out-of-range fallback, better than none).
        net.minecraft.class_1657 blamed = blamedFor(victim);
        if (blamed != null) {
            // isSelf is true when the blamed entity is field_1724, so Cosmetics chooses between
            // the own assignment and that player's.
            Effect named = byId(effectFor(blamed.method_5667(), blamed == mc.field_1724));
            if (named != null) play(mc.field_1687, named, victim.method_73189());
            return; // the blamed player's effect decides; no fallback to ours
        }
        long now = System.currentTimeMillis();
        // The entry is removed whether or not it is recent, so each recorded hit can credit at
        // most one death.
        Long when = HIT.remove(victim.method_5667());
        boolean direct = when != null && now - when <= CREDIT_MS;
        // Nearby credit needs combat within 4000 ms and the victim within 12 blocks of self,
        // checked as squared distance. Example: 10 blocks gives 100 <= 144 and counts; 13 blocks
        // gives 169 and does not.
        boolean nearby = now - lastCombat <= CREDIT_MS && victim.method_73189().method_1025(mc.field_1724.method_73189()) <= COMBAT_RADIUS * COMBAT_RADIUS;
        if (!direct && !nearby) return;
        // Direct and nearby credit both play the effect from Cosmetics.getOwnKillEffect(), never
        // another player's.
        Effect fx = byId(Cosmetics.getOwnKillEffect());
        if (fx == null) return; // no kill effect assigned → default death, no fx
        play(mc.field_1687, fx, victim.method_73189());
    }

    /** The kill effect id assigned to a player. */
    public static String effectFor(java.util.UUID player, boolean isSelf) {
        // Single lookup for an assigned id, shared by onDeath for blamed players.
        return Cosmetics.killEffectFor(player, isSelf);
    }

    public static void clear() {
        // Drops pending hits and blames; lastCombat and the remote catalogue are left as they are.
        HIT.clear();
        BLAME.clear();
    }

    private static void play(net.minecraft.class_638 world, Effect fx, net.minecraft.class_243 at) {
        // Visuals always spawn at power 1.0, and the effect keeps its design id after inWay, so
        // the switch below matches plain design ids.
        dev.weldera.aurora.render.KillEffectRenderer.spawn(fx.id(), fx.argb(), fx.accent(), at, 1.0f);
        // Ids without a case here, including any remote-only design, get the default sound.
        switch (fx.id()) {
            case "lightning" -> sound(world, at, net.minecraft.class_3417.field_14865, 0.4f, 1.6f);
            case "soul" -> sound(world, at, net.minecraft.class_3417.field_23060.comp_349(), 0.7f, 0.8f);
            case "void" -> sound(world, at, net.minecraft.class_3417.field_14716, 0.25f, 1.4f);
            // infinite_void layers two sounds at once.
            case "infinite_void" -> {
                sound(world, at, net.minecraft.class_3417.field_14669, 0.22f, 1.5f);
                sound(world, at, net.minecraft.class_3417.field_14703, 0.5f, 0.6f);
            }
            default -> sound(world, at, net.minecraft.class_3417.field_14931, 0.5f, 1.4f);
        }
    }

    private static void sound(net.minecraft.class_638 world, net.minecraft.class_243 at, net.minecraft.class_3414 e, float vol, float pitch) {
        // Plays at the vector's three coordinates; every sound in this class goes through here
        // with the category field_15248.
        world.method_8486(at.field_1352, at.field_1351, at.field_1350, e, net.minecraft.class_3419.field_15248, vol, pitch, false);
    }
}
