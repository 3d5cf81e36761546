package dev.weldera.aurora.optimize;

import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_5134;
import net.minecraft.class_640;

/**
 * End-crystal optimizations: remove an attacked crystal locally at once, and optionally
 * show a client-only copy in its place for a short while.
 */
public final class CrystalOptimizer {
	private CrystalOptimizer() {
	}

	/**
	 * Runs for every attacked entity, but acts only on a real crystal while the module is on, the
	 * server has not opted out and the estimated hit is above zero. A hit estimated at zero or
	 * less is treated as not breaking the crystal, so the crystal stays.
	 */
	public static void onAttack(class_1297 target) {
		if (!(target instanceof class_1511 crystal)) {
			return;
		}
		// Client-side stand-ins are never real targets; attacking one must not spawn another.
		if (isStandIn(crystal)) {
			return;
		}
		OptimizersModule mod = OptimizersModule.get();
		if (mod == null || !mod.crystals() || MarlowProtocol.optedOut()) {
			return;
		}
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || damageOf(mc.field_1724) <= 0.0) {
			return;
		}

		double x = crystal.method_23317();
		double y = crystal.method_23318();
		double z = crystal.method_23321();
		int realId = crystal.method_5628();
		int age = crystal.field_7034;

		// Drop the crystal locally and re-aim the crosshair past it.
		crystal.method_31472();
		// This only changes the crosshair when it was on this very crystal.
		retarget(crystal);
		if (mod.keepVisible()) {
			standIn(realId, x, y, z, age);
		}
	}

	// stand-ins keyed by the real entity's id
	private static final Map<Integer, FakeCrystal> STAND_INS = new ConcurrentHashMap<>();

	/** One stand-in as a ledger entry: either outcome removes the stand-in. */
	private static final class StandIn extends Ledger.Entry {
		/**
		 * Both outcomes call take, and take does nothing if the entry is already gone, so the two
		 * may run in either order or both.
		 */
		private final int realId;

		private StandIn(int realId) {
			super(realId);
			this.realId = realId;
		}

		@Override
		protected void revert() {
			CrystalOptimizer.take(realId);
		}

		@Override
		protected void release() {
			CrystalOptimizer.take(realId);
		}
	}

	private static void standIn(int realId, double x, double y, double z, int age) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || STAND_INS.containsKey(realId)) {
			return;
		}
		FakeCrystal fake = new FakeCrystal(mc.field_1687, x, y, z);
		fake.field_7034 = age;
		// The map entry is made before the ledger entry, so a ledger outcome always finds
		// something to take.
		STAND_INS.put(realId, fake);
		mc.field_1687.method_53875(fake);
		Ledger.add(new StandIn(realId), standInTicks());
	}

	/**
	 * How long to keep a stand-in: our ping in ticks plus one, clamped to 2..20 ticks.
	 */
	private static int standInTicks() {
		// Example: a ping of 120 ms gives 120 / 50 + 1 = 3 ticks. An unknown or zero ping counts
		// as 50 ms, giving 2 ticks. A ping of 2000 ms gives 41, which is cut to 20.
		class_310 mc = class_310.method_1551();
		int ms = 50;
		if (mc.method_1562() != null && mc.field_1724 != null) {
			class_640 self = mc.method_1562().method_2871(mc.field_1724.method_5667());
			if (self != null && self.method_2959() > 0) {
				ms = self.method_2959();
			}
		}
		return Math.max(2, Math.min(20, ms / 50 + 1));
	}

	private static void take(int realId) {
		// Removing from the map first makes a second call for the same id a no-op.
		FakeCrystal fake = STAND_INS.remove(realId);
		class_310 mc = class_310.method_1551();
		if (fake != null && mc.field_1687 != null) {
			mc.field_1687.method_2945(fake.method_5628(), class_1297.class_5529.field_26999);
		}
	}

	/**
	 * True for our client-only stand-in crystals.
	 */
	public static boolean isStandIn(class_1297 entity) {
		return entity instanceof FakeCrystal;
	}

	/**
	 * A copy of the list without stand-ins; null or empty lists are returned as they are.
	 */
	public static List<class_1297> withoutStandIns(List<class_1297> entities) {
		// Null and empty input come back as the same object; any other input gives a new list,
		// even when nothing was filtered.
		if (entities == null || entities.isEmpty()) {
			return entities;
		}
		List<class_1297> kept = new ArrayList<>(entities.size());
		for (class_1297 e : entities) {
			if (!isStandIn(e)) {
				kept.add(e);
			}
		}
		return kept;
	}

	public static void onEntityRemoved(int entityId) {
		// stand-ins are removed through their ledger entries, not here
	}

	public static void clearAll() {
		// Keys are copied to an array so the map may change while the loop runs. The final clear
		// drops anything that is still left.
		if (STAND_INS.isEmpty()) {
			return;
		}
		// let the ledger drop them
		for (Integer id : STAND_INS.keySet().toArray(Integer[]::new)) {
			Ledger.reject(id);
		}
		STAND_INS.clear();
	}

	private static void retarget(class_1297 crystal) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.field_1765 == null || mc.field_1692 != crystal) {
			return;
		}
		// The trace starts again from the player, so the new hit is whatever lies behind the
		// removed crystal. The entity target is cleared with it.
		class_239 retraced = mc.field_1724.method_5745(mc.field_1724.method_55754(), 1.0f, false);
		mc.field_1692 = null;
		mc.field_1765 = retraced;
	}

	/** Rough melee damage from the attack attribute, the held weapon, strength and weakness. */
	private static double damageOf(class_1309 player) {
		double damage = player.method_45325(class_5134.field_23721);
		damage += weaponDamage(player.method_6047());
		class_1293 strength = player.method_6112(class_1294.field_5910);
		if (strength != null) {
			damage += 3.0 * (strength.method_5578() + 1);
		}
		class_1293 weakness = player.method_6112(class_1294.field_5911);
		if (weakness != null) {
			damage -= 4.0 * (weakness.method_5578() + 1);
		}
		return damage;
	}

	private static double weaponDamage(class_1799 item) {
		if (item.method_7960()) {
			return 0.0;
		}
		// A one-element array is used because the lambda cannot assign a local variable. Only
		// attack-damage modifiers in that slot are summed; an empty stack gives 0.
		double[] sum = {0.0};
		item.method_57354(class_1304.field_6173, (attribute, modifier) -> {
			if (class_5134.field_23721.equals(attribute)) {
				sum[0] += modifier.comp_2449();
			}
		});
		return sum[0];
	}

}
