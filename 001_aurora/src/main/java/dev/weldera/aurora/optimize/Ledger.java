package dev.weldera.aurora.optimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * A short ledger for optimizations that should only survive while they keep being proven.
 *
 * A feature registers an {@link Entry} when it tightens a knob. Each entry has a lifetime in
 * ledger ticks; an entry that is neither confirmed nor rejected before it lapses is removed and
 * reverted. Entries are dropped without reverting when the world changes or goes away.
 *
 * Deliberately thin: a map plus a scan. This holds identity and the revert callback, never
 * gameplay data.
 */
public final class Ledger {

    /**
     * One thing a feature did. Say what to undo ({revert}); the {Ledger} calls it when the
     * entry lapses or is rejected.
     */
    public abstract static class Entry {
        /** A value identifying what this change applies to (e.g. a Crystal, a sized pair). */
        private final Object key;
        /** The ledger tick at which {revert} fires unless {Ledger#confirm} cleared it. */
        private int expiresAt;

        protected Entry(Object key) {
            this.key = key;
        }

        public final Object key() {
            return key;
        }

        /**
         * Undo the feature's side effect (the knob it tightened). Called when the entry
         * lapsed, was rejected, or on {Ledger#revertAll}.
         */
        protected abstract void revert();

        /**
         * Reclaim this entry's backing state once it is dropped without reverting (confirmed,
         * or replaced by a newer entry under the same key). Default is nothing; override when
         * the entry owns state.
         */
        protected void release() {}
    }

    private Ledger() {}

    private static final Map<Object, Entry> ENTRIES = new LinkedHashMap<>();
    private static int tick;
    /** The world these entries were recorded in; compared to the live world each {tick}. */
    private static class_638 lastWorld;

    /** Default lifetime of an entry, in client ticks (~2s). */
    public static final int DEFAULT_LIFETIME = 40;

    /** The ledger's current tick count. */
    public static int now() {
        return tick;
    }

    /** True when nothing is held; a cheap guard so "change nothing" paths can return early. */
    public static boolean isEmpty() {
        return ENTRIES.isEmpty();
    }

    /**
     * Record a change that lapses after {lifetime} ticks. Re-recording one key replaces the
     * prior entry and releases it. A null entry or key is ignored.
     */
    public static void add(Entry entry, int lifetime) {
        if (entry == null || entry.key() == null) return;
        // expiresAt is absolute. Recorded at tick 100 with the default 40, the entry lapses on the
        // tick that brings the count to 140. A lifetime of zero or less lapses on the very next
        // tick.
        entry.expiresAt = tick + lifetime;
        Entry previous = ENTRIES.put(entry.key(), entry);
        // The replaced entry is released, not reverted, because the newer entry under the same key
        // is now the one that will revert.
        if (previous != null) previous.release();
    }

    /** {add} with the {DEFAULT_LIFETIME}. */
    public static void add(Entry entry) {
        add(entry, DEFAULT_LIFETIME);
    }

    /** The held entry for {key}, or null. */
    public static Entry get(Object key) {
        return key == null ? null : ENTRIES.get(key);
    }

    /**
     * Whether {Ledger} is currently holding a change identified by {key}. When nothing is
     * held this is a single isEmpty() probe with no hashing.
     */
    public static boolean holds(Object key) {
        return key != null && !ENTRIES.isEmpty() && ENTRIES.containsKey(key);
    }

    /**
     * The held change for {key} is confirmed: drop it without reverting and release its
     * backing state. A no-op when nothing is held under {key}.
     */
    public static void confirm(Object key) {
        Entry entry = key == null ? null : ENTRIES.remove(key);
        // confirm and reject differ only in calling release versus revert; neither calls both.
        if (entry != null) entry.release();
    }

    /**
     * The feature decided this held change does not apply. Drops it and reverts it now instead
     * of waiting for it to lapse. No-op when nothing is held under {key}.
     */
    public static void reject(Object key) {
        Entry entry = key == null ? null : ENTRIES.remove(key);
        if (entry != null) entry.revert();
    }

    /**
     * Drive the ledger one client tick. On a world switch (the live world differs from the one
     * entries were recorded in) every held change is dropped without reverting. Otherwise each
     * entry whose lifetime has run out is removed and reverted.
     */
    public static void tick() {
        class_638 world = class_310.method_1551().field_1687;
        // The first call inside a world also lands here, since lastWorld starts null. The tick
        // count does not advance on a switch.
        if (world != lastWorld) {
            // World changed: drop without reverting; the old world's state is gone, not ours to undo.
            ENTRIES.clear();
            lastWorld = world;
            return;
        }
        // Not in a world: nothing to hold.
        if (world == null) { ENTRIES.clear(); return; }
        tick++;
        if (ENTRIES.isEmpty()) return;
        // Collect the lapsed entries first; remove then revert, so a revert that calls back
        // into add() does not modify the map mid-iteration.
        List<Entry> due = null;
        for (Entry entry : ENTRIES.values()) {
            // With >=, an entry recorded with lifetime n is reverted on exactly the nth following
            // tick, even if a tick was skipped on the way.
            if (tick >= entry.expiresAt) {
                if (due == null) due = new ArrayList<>(2);
                due.add(entry);
            }
        }
        if (due == null) return;
        // Every due entry is out of the map before any revert runs, so holds() is false for them
        // during their own revert. Reverts follow insertion order.
        for (Entry entry : due) ENTRIES.remove(entry.key());
        for (Entry entry : due) entry.revert();
    }

    /** Revert everything now and clear. */
    public static void revertAll() {
        if (ENTRIES.isEmpty()) return;
        // Snapshot then clear before reverting, so a re-entrant add can't see a half set.
        List<Entry> held = new ArrayList<>(ENTRIES.values());
        ENTRIES.clear();
        for (Entry entry : held) entry.revert();
    }

    /** Clear without reverting or releasing. */
    public static void forgetAll() {
        // Entries dropped here never see release() or revert().
        ENTRIES.clear();
    }
}
