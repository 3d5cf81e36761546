package dev.weldera.aurora.optimize;

import java.util.HashMap;
import java.util.Map;

/*	Per-entity age offsets: link() queues a target age for an entity, the next apply() stores
*	target - current age as that entity's offset, and every later apply() returns the age
*	plus that offset. Also keeps the last rendered age per entity id.
*/
public final class SeamlessAges {

	private SeamlessAges() { }

	private static final Map<Integer, Float> OFFSET = new HashMap<>();
	private static final Map<Integer, Float> PENDING = new HashMap<>();
	/** Last age rendered per entity. */
	private static final Map<Integer, Float> RENDERED = new HashMap<>();

	/** Remember this frame's rendered age. */
	public static void recordRendered(int entityId, float age) {
		RENDERED.put(entityId, age);
	}

	/** Last recorded age of the entity, or the fallback if none. */
	public static float lastRendered(int entityId, float fallback) {
		return RENDERED.getOrDefault(entityId, fallback);
	}

	/** Queue a target age for the entity; the next apply() offsets toward it. */
	public static void link(int realEntityId, float targetAge) {
		PENDING.put(realEntityId, targetAge);
	}

	/** Returns the age to animate at: the current age plus the entity's offset. */
	public static float apply(int realEntityId, float currentAge) {
		// A pending target is used once; a second link() before apply() replaces the first.
		Float target = PENDING.remove(realEntityId);
		if (target != null) {
			// Target 40 at current age 25 stores offset 15 and returns 40; a later apply at age 30
			// returns 45.
			float delta = target - currentAge;
			OFFSET.put(realEntityId, delta);
			return currentAge + delta;
		}
		// Without an offset the age passes through unchanged.
		return currentAge + OFFSET.getOrDefault(realEntityId, 0f);
	}

	public static void forget(int entityId) {
		OFFSET.remove(entityId);
		PENDING.remove(entityId);
		RENDERED.remove(entityId);
	}

	public static void clearAll() {
		OFFSET.clear();
		PENDING.clear();
		RENDERED.clear();
	}
}
