package dev.weldera.aurora.optimize;

import dev.weldera.aurora.mixins.PersistentProjectileEntityInvoker;
import dev.weldera.aurora.module.modules.OptimizersModule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1684;
import net.minecraft.class_1744;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2604;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8956;
import net.minecraft.class_9701;

/**
 * Single facade for client-side projectile prediction: buffers locally predicted spawns, sounds,
 * world events and explosions so the server's matching confirmations can be swallowed.
 * The pearl / wind charge check is gated by {@link OptimizersModule}.
 */
public final class ProjectileOptimizer {

	/* Tuning: expiry times in ticks and the squared match distance. */
	private static final int EXPIRY = 20;
	/**
	 * Predicted entities outlive the 20-tick buffers: a SpawnEntry stops matching after 20 ticks,
	 * but the local projectile stays in ACTIVE until 150.
	 */
	private static final int ENTITY_EXPIRY = 150;
	/**
	 * Squared distance, so matches count within 5 blocks; compared against dx²+dy²+dz² without a
	 * square root.
	 */
	private static final double MATCH_RANGE_SQ = 25.0;
	/**
	 * A simulated arrow that hits neither a block nor an entity within 80 steps is dropped without
	 * becoming a server arrow.
	 */
	private static final int SIM_MAX_TICKS = 80;

	private ProjectileOptimizer() {
	}

	/* Locally spawned projectile waiting for its server spawn packet. */
	private record SpawnEntry(int id, class_1299<?> type, double x, double y, double z, int tick) {
	}

	/* Local explosion (proximity-matches a server explosion). */
	private record ExplosionEntry(double x, double y, double z, int tick) {
	}

	/* Each buffered entry swallows one matching server event; values are the tick buffered. */
	private static final Map<class_2960, ArrayDeque<Integer>> SOUNDS = new HashMap<>();
	private static final Map<Integer, ArrayDeque<Integer>> WORLD_EVENTS = new HashMap<>();
	private static final List<SpawnEntry> SPAWNED = new ArrayList<>();
	/* Predicted client entity ids -> tick buffered. */
	private static final Map<Integer, Integer> ACTIVE = new HashMap<>();
	/* Explosions predicted locally -> waiting for the matching server explosion. */
	private static final List<ExplosionEntry> EXPLOSIONS = new ArrayList<>();
	/* Server spawn packets held per predicted arrow until arrowHitEntity or markLanded resolves it. */
	private static final Map<Integer, class_2604> PENDING_ARROWS = new HashMap<>();
	private static final Map<Integer, class_243> LANDED = new HashMap<>();

	/* Per-arrow flight sim: arrow gravity/drag, real block raycast, straight-line
	   entity check. */
	private static final class SimArrow {
		final class_2604 packet;
		class_243 pos;
		class_243 vel;
		int age;

		SimArrow(class_2604 packet) {
			this.packet = packet;
			this.pos = new class_243(packet.method_11175(), packet.method_11174(), packet.method_11176());
			this.vel = packet.method_73084();
		}
	}

	private static final List<SimArrow> SIMULATED = new ArrayList<>();
	/* Predicted arrows that hit an entity before their server packet arrived -> hit tick. */
	private static final Map<Integer, Integer> HIT_BEFORE_PACKET = new HashMap<>();
	/* UUIDs of swallowed spawn packets, so a resent packet is swallowed too. */
	private static final Map<UUID, Integer> SUPPRESSED_UUIDS = new HashMap<>();

	private static int tickCounter;
	private static class_638 lastWorld;

	/**
	 * A missing module counts as off.
	 */
	public static boolean on() {
		OptimizersModule mod = OptimizersModule.get();
		return mod != null && mod.projectiles();
	}

	/* Play a throw sound locally and buffer its id so the server's copy is swallowed. */
	public static void throwSound(class_638 world, class_1309 user, class_3414 sound, class_3419 category) {
		class_2960 id = class_7923.field_41172.method_10221(sound);
		// A sound with no registry id still plays but is not buffered, so the server's copy is not
		// swallowed.
		if (id != null) SOUNDS.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(tickCounter);
		// Half volume; pitch is 0.4 divided by (0.8 + 0.4 × method_43057's value), so it varies
		// per throw.
		world.method_8486(user.method_23317(), user.method_23318(), user.method_23321(), sound, category, 0.5f,
				0.4f / (world.method_8409().method_43057() * 0.4f + 0.8f), false);
	}

	/* Play a world event locally and buffer its id to dedupe the server's copy. */
	public static void worldEvent(class_638 world, int eventId, class_2338 pos, int data) {
		WORLD_EVENTS.computeIfAbsent(eventId, k -> new ArrayDeque<>()).addLast(tickCounter);
		world.method_20290(eventId, pos, data);
	}

	/* Buffer a locally predicted explosion so the server's matching one is swallowed. */
	public static void explosion(double x, double y, double z) {
		EXPLOSIONS.add(new ExplosionEntry(x, y, z, tickCounter));
	}

	/* Aim a predicted projectile from the shooter's rotation and spawn it locally. */
	public static void spawn(class_638 world, class_1676 entity, class_1309 shooter, float roll, float power) {
		// Aiming happens before add() so the entity enters the world already aimed.
		entity.method_24919(shooter, shooter.method_36455(), shooter.method_36454(), roll, power, 0.0F);
		add(world, entity);
	}

	public static void add(class_638 world, class_1676 entity) {
		// Type and position are captured here for swallowsSpawn to match against.
		SPAWNED.add(new SpawnEntry(entity.method_5628(), entity.method_5864(), entity.method_23317(), entity.method_23318(), entity.method_23321(), tickCounter));
		ACTIVE.put(entity.method_5628(), tickCounter);
		world.method_53875(entity);
	}

	/* Aims one projectile of a multi-shot; called by shootAll per projectile. */
	@FunctionalInterface
	public interface Shooter {
		void shoot(class_1309 user, class_1676 projectile, int index, float speed, float divergence, float yaw, class_1309 target);
	}

	/* Multi-shot: spawn every loaded projectile locally with its spread and damage the weapon per shot. */
	public static void shootAll(class_638 world, class_1309 shooter, class_1268 hand, class_1799 weapon, List<class_1799> projectiles, float speed, float divergence, boolean critical, class_1309 target, Shooter callback) {
		float spread = class_1890.method_60142(weapon, class_9701.field_51676) ? 10.0F : 0.0F;
		// With spread 10, three projectiles give step 10, base 0 and rolls 0, -10, 10; two give
		// step 20, base 10 and rolls 10, -10. A single projectile gets step 0, which avoids
		// dividing by zero.
		float step = projectiles.size() == 1 ? 0.0F : 2.0F * spread / (float) (projectiles.size() - 1);
		float base = (float) ((projectiles.size() - 1) % 2) * step / 2.0F;
		float side = 1.0F;

		for (int j = 0; j < projectiles.size(); ++j) {
			class_1799 projectile = projectiles.get(j);
			if (!projectile.method_7960()) {
				// side flips only for non-empty stacks while j counts every slot, so an empty slot
				// shifts the later rolls.
				float roll = base + side * (float) ((j + 1) / 2) * step;
				side = -side;
				// Only arrows are predicted; a loaded firework is left to the server's own rocket.
				if (!(projectile.method_7909() instanceof class_1744 item)) continue;
				class_1665 entity = item.method_7702(world, projectile, shooter, weapon);
				if (critical) entity.method_7439(true);
				callback.shoot(shooter, entity, j, speed, divergence, roll, target);
				add(world, entity);
				// field_8639 costs 3 damage per shot, anything else 1; once the weapon stack is
				// empty the remaining projectiles are not fired.
				weapon.method_71012(projectile.method_31574(class_1802.field_8639) ? 3 : 1, shooter, hand);
				if (weapon.method_7960()) break;
			}
		}
	}

	/* Client-buffered projectile. */
	public static boolean buffered(int id) {
		return ACTIVE.containsKey(id);
	}

	public static void remove(int id) {
		// Dropping the held packet and landing here means that server arrow is never turned into a
		// real one.
		ACTIVE.remove(id);
		PENDING_ARROWS.remove(id);
		LANDED.remove(id);
		class_638 world = class_310.method_1551().field_1687;
		// With no world loaded only the bookkeeping is cleared.
		if (world != null) world.method_2945(id, class_1297.class_5529.field_26999);
	}

	public static void removeIfBuffered(int id) {
		if (buffered(id)) remove(id);
	}

	/* A predicted arrow hit an entity: simulate its held server packet, or remember the hit
	   until the packet arrives. */
	public static void arrowHitEntity(int clientId) {
		class_2604 packet = PENDING_ARROWS.remove(clientId);
		// An entity hit overrides any recorded landing spot.
		LANDED.remove(clientId);
		if (packet == null) {
			// Hit arrived before the server spawn packet
			HIT_BEFORE_PACKET.put(clientId, tickCounter);
			return;
		}
		SIMULATED.add(new SimArrow(packet));
	}

	/* Takes the held server packet for a predicted arrow, if any. */
	public static class_2604 consumePendingArrow(int clientId) {
		// The packet is removed, so later drainLandedArrows or arrowHitEntity calls for this id
		// find nothing.
		return PENDING_ARROWS.remove(clientId);
	}

	public static void markLanded(int clientId, class_243 hitPos) {
		LANDED.put(clientId, hitPos);
	}

	/* Server-confirmed arrow taking over a simulation: a real arrow at the given position,
	   flagged in-ground when its velocity is zero. */
	public static void addServerArrow(class_638 world, class_2604 packet, class_243 pos, class_243 motion) {
		class_1297 entity = packet.method_11169().method_5883(world, class_3730.field_52444);
		// If no entity can be created, the packet is dropped without a replacement.
		if (entity == null) return;
		entity.method_31471(packet);
		entity.method_33574(pos);
		entity.method_18799(motion);
		// Zero motion, as every landed or block-hit arrow arrives here, marks the arrow in-ground;
		// only entities implementing PersistentProjectileEntityInvoker can be flagged.
		if (motion.equals(class_243.field_1353) && entity instanceof PersistentProjectileEntityInvoker p) {
			p.aurora$setInGround(true);
		}
		world.method_53875(entity);
		entity.field_6014 = pos.field_1352;
		entity.field_6036 = pos.field_1351;
		entity.field_5969 = pos.field_1350;
	}

	/* --- The hooks below swallow only confirmations of what the client already did.
	   Anything not buffered passes through. --- */

	public static boolean suppressesSound(class_6880<class_3414> sound) {
		Optional<class_5321<class_3414>> key = sound.method_40230();
		// Sounds without a registry key are never swallowed.
		if (key.isEmpty()) return false;
		ArrayDeque<Integer> queue = SOUNDS.get(key.get().method_29177());
		if (queue == null || queue.isEmpty()) return false;
		// First in, first out: each buffered entry swallows exactly one server copy regardless of
		// age; stale entries are removed only by tick().
		queue.pollFirst();
		// Empty queues are removed so the map holds only ids with outstanding entries.
		if (queue.isEmpty()) SOUNDS.remove(key.get().method_29177());
		return true;
	}

	public static boolean swallowsWorldEvent(int eventId) {
		ArrayDeque<Integer> queue = WORLD_EVENTS.get(eventId);
		if (queue == null || queue.isEmpty()) return false;
		queue.pollFirst();
		if (queue.isEmpty()) WORLD_EVENTS.remove(eventId);
		return true;
	}

	/* Swallows a server explosion within range of a buffered local one. */
	public static boolean explosionFromServer(double x, double y, double z) {
		Iterator<ExplosionEntry> it = EXPLOSIONS.iterator();
		while (it.hasNext()) {
			ExplosionEntry e = it.next();
			double dx = e.x() - x, dy = e.y() - y, dz = e.z() - z;
			// The first buffered explosion within 5 blocks, in buffering order, is consumed; each
			// local explosion swallows one server explosion.
			if (dx * dx + dy * dy + dz * dz <= MATCH_RANGE_SQ) {
				it.remove(); // own explosion returning
				return true;
			}

		}
		return false;
	}

	/* Matches a server spawn packet to a nearby locally spawned projectile of the same type.
	   UUID check first so a resent packet is still swallowed. */
	public static boolean swallowsSpawn(class_2604 packet) {
		// Checked before type and position so a repeated packet is swallowed even after its
		// SpawnEntry was consumed, for EXPIRY ticks.
		if (SUPPRESSED_UUIDS.containsKey(packet.method_11164())) return true;
		class_1299<?> type = packet.method_11169();
		// Only these two types get the hold/simulate handling below; any other type is swallowed
		// outright on a match.
		boolean arrow = type == class_1299.field_6122 || type == class_1299.field_6135;
		double x = packet.method_11175(), y = packet.method_11174(), z = packet.method_11176();
		Iterator<SpawnEntry> it = SPAWNED.iterator();
		while (it.hasNext()) {
			SpawnEntry entry = it.next();
			// Types are compared by reference.
			if (entry.type() != type) continue;
			double dx = entry.x() - x, dy = entry.y() - y, dz = entry.z() - z;
			if (dx * dx + dy * dy + dz * dz > MATCH_RANGE_SQ) continue;
			if (!arrow) {
				/* Not an arrow: the local entity stands in for the server's. */
				it.remove();
				SUPPRESSED_UUIDS.put(packet.method_11164(), tickCounter);
				return true;
			}
			/* Arrow still predicted: hold the packet; already hit an entity: simulate it. */
			it.remove();
			if (ACTIVE.containsKey(entry.id())) {
				PENDING_ARROWS.put(entry.id(), packet);
				SUPPRESSED_UUIDS.put(packet.method_11164(), tickCounter);
				return true;
			}
			if (HIT_BEFORE_PACKET.remove(entry.id()) != null) {
				SIMULATED.add(new SimArrow(packet));
				SUPPRESSED_UUIDS.put(packet.method_11164(), tickCounter);
				return true;
			}
			// Only the first entry matching type and range is considered; later entries are not
			// tried.
			return false; // already resolved (server-authoritative arrow): let it through
		}
		return false;
	}

	public static void tick() {
		class_310 client = class_310.method_1551();
		class_638 world = client.field_1687;
		// A world change, including to or from null, drops all buffered state before the tick is
		// counted.
		if (world != lastWorld) {
			clearAll();
			lastWorld = world;
		}

		// Ages are tickCounter minus the buffered tick, so an entry buffered at 100 expires during
		// the tick that reaches 120.
		tickCounter++;

		/* Expire buffered entries after EXPIRY ticks; the confirmation is long past if it came. */
		SOUNDS.values().forEach(q -> q.removeIf(t -> tickCounter - t >= EXPIRY));
		SOUNDS.entrySet().removeIf(e -> e.getValue().isEmpty());
		WORLD_EVENTS.values().forEach(q -> q.removeIf(t -> tickCounter - t >= EXPIRY));
		WORLD_EVENTS.entrySet().removeIf(e -> e.getValue().isEmpty());
		SPAWNED.removeIf(e -> tickCounter - e.tick() >= EXPIRY);
		EXPLOSIONS.removeIf(e -> tickCounter - e.tick() >= EXPIRY);
		HIT_BEFORE_PACKET.entrySet().removeIf(e -> tickCounter - e.getValue() >= EXPIRY);
		SUPPRESSED_UUIDS.entrySet().removeIf(e -> tickCounter - e.getValue() >= EXPIRY);

		/* Predicted projectiles are discarded after ENTITY_EXPIRY ticks. */
		class_638 finalWorld = world;
		// An expired prediction takes its held packet and landing with it, so that server arrow is
		// never shown.
		ACTIVE.entrySet().removeIf(e -> {
			if (tickCounter - e.getValue() < ENTITY_EXPIRY) return false;
			if (finalWorld != null)
				finalWorld.method_2945(e.getKey(), class_1297.class_5529.field_26999);
			PENDING_ARROWS.remove(e.getKey());
			LANDED.remove(e.getKey());
			return true;
		});

		// Expiry runs without a world; draining and simulation need one.
		if (world == null) return;
		drainLandedArrows(world);
		tickSimulations(world);
		// Only the pearl and wind charge check depends on the module being on.
		if (on()) checkPearlWindChargeCollisions(world);
	}

	/* Every pending arrow with a landing spot becomes a stuck server arrow. */
	private static void drainLandedArrows(class_638 world) {
		// Both maps need entries for any arrow to convert.
		if (PENDING_ARROWS.isEmpty() || LANDED.isEmpty()) return;
		Iterator<Map.Entry<Integer, class_243>> it = LANDED.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			var packet = PENDING_ARROWS.remove(e.getKey());
			// A landing with no held packet stays until the packet is held, remove() runs or the
			// prediction expires.
			if (packet == null) continue;
			it.remove();
			ACTIVE.remove(e.getKey());
			// Zero motion makes addServerArrow flag it in-ground at the landing spot; the local
			// prediction is removed right after.
			addServerArrow(world, packet, e.getValue(), class_243.field_1353);
			world.method_2945(e.getKey(), class_1297.class_5529.field_26999);
		}
	}

	/* One step per simulated arrow with arrow drag and gravity. A block hit turns it into a
	   stuck server arrow; an entity hit or timeout drops it. */
	private static void tickSimulations(class_638 world) {
		if (SIMULATED.isEmpty()) return;
		Iterator<SimArrow> it = SIMULATED.iterator();
		while (it.hasNext()) {
			SimArrow sim = it.next();
			if (++sim.age > SIM_MAX_TICKS) {
				it.remove();
				continue;
			}
			// Drag 0.99 then gravity 0.05: velocity (0, 0, 2) becomes (0, -0.05, 1.98), and the
			// position advances by the new velocity.
			class_243 newVel = new class_243(sim.vel.field_1352 * 0.99, sim.vel.field_1351 * 0.99 - 0.05, sim.vel.field_1350 * 0.99);
			class_243 newPos = sim.pos.method_1019(newVel);
			// The raycast covers the whole segment from old to new position, so blocks between the
			// two samples are not missed.
			class_3965 blockHit = world.method_17742(new class_3959(
					sim.pos, newPos, class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348,
					class_3726.method_16194()));
			if (blockHit.method_17783() == class_239.class_240.field_1332) {
				it.remove();
				addServerArrow(world, sim.packet, blockHit.method_17784(), class_243.field_1353);
				continue;
			}
			/* An entity in the path ends the simulation; only block landings become server arrows. */
			class_238 searchBox = new class_238(sim.pos, newPos).method_1014(0.5);
			boolean hitEntity = false;
			for (class_1309 entity : world.method_8390(class_1309.class, searchBox, e -> true)) {
				if (entity.method_5829().method_1014(0.3).method_992(sim.pos, newPos).isPresent()) {
					hitEntity = true;
					break;
				}
			}
			if (hitEntity) {
				it.remove();
				continue;
			}
			sim.pos = newPos;
			sim.vel = newVel;
		}
	}

	/* Predicted wind charges and pearls whose next-tick boxes overlap are both removed locally. */
	private static void checkPearlWindChargeCollisions(class_638 world) {
		// Only predicted (buffered) entities take part.
		if (ACTIVE.isEmpty()) return;
		List<class_8956> charges = new ArrayList<>();
		List<class_1684> pearls = new ArrayList<>();
		for (class_1297 entity : world.method_18112()) {
			if (!buffered(entity.method_5628())) continue;
			if (entity instanceof class_8956 charge) charges.add(charge);
			else if (entity instanceof class_1684 pearl) pearls.add(pearl);
		}
		if (charges.isEmpty() || pearls.isEmpty()) return;
		for (var charge : charges) {
			if (!charge.method_5805()) continue;
			// Boxes are shifted by velocity so overlap is tested at next-tick positions.
			class_238 chargeBox = charge.method_5829().method_18804(charge.method_18798());
			for (class_1684 pearl : pearls) {
				if (!pearl.method_5805()) continue;
				if (chargeBox.method_994(pearl.method_5829().method_18804(pearl.method_18798()))) {
					remove(charge.method_5628());
					remove(pearl.method_5628());
					break; // each charge pops at most one pearl client-side
				}
			}
		}
	}

	public static void clearAll() {
		class_638 world = lastWorld;
		// Entities are removed from the world before ACTIVE is cleared, since that map holds their
		// ids.
		if (world != null) for (int id : ACTIVE.keySet()) world.method_2945(id, class_1297.class_5529.field_26999);
		SOUNDS.clear();
		WORLD_EVENTS.clear();
		SPAWNED.clear();
		ACTIVE.clear();
		EXPLOSIONS.clear();
		PENDING_ARROWS.clear();
		LANDED.clear();
		SIMULATED.clear();
		HIT_BEFORE_PACKET.clear();
		SUPPRESSED_UUIDS.clear();
	}
}
