/*
 * Keeps each owner's marks in a static map of lists, oldest first, capped at MAX_MARKS so placing
 * a new mark evicts the oldest. Placers supply a lifetime, radius and action; onOwnerHit,
 * onVibration and the tick sweep decide when a mark fires, and fire removes the mark from its list
 * before running the action. Each tick drops marks whose level is missing or whose entity died,
 * fires expired seals on their entity, discards other expired marks, checks traps and draws rings.
 * Query methods walk lists backwards to find the newest match.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.player.TalentEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Conditional marks: up to three per owner, resolved on the server tick. Each mark knows
 * when it fires; the firing behaviour is supplied by whoever placed it, and this service
 * makes sure it fires at most once and in the mark's dimension.
 */
public final class MarkService {

	public enum Kind { WAYPOINT, CONDITION, SEAL, TRAP, SOUND }

	public static final int MAX_MARKS = 3;
	/**
	 * Ticks; at 20 game ticks per second this is one minute.
	 */
	public static final int DEFAULT_LIFETIME = 20 * 60;
	/**
	 * Multiplier used by lifetime when the owner has talent "t01".
	 */
	public static final double PRECISE_LIFETIME = 1.5;
	/**
	 * Minimum reach that placement uses when the owner has talent "t01".
	 */
	public static final double PRECISE_REACH = 16.0;

	public static final class Mark {
		final UUID owner;
		final ResourceKey<Level> dimension;
		final Kind kind;
		/**
		 * When entity is set, position() follows the entity and this field is ignored.
		 */
		Vec3 pos;
		final LivingEntity entity;
		final long created;
		final long expires;
		final double radius;
		final Consumer<LivingEntity> action;
		final SoulFx.Palette palette;
		/**
		 * Set by fire; only onVibration checks it before firing.
		 */
		boolean fired;

		Mark(UUID owner, ResourceKey<Level> dimension, Kind kind, Vec3 pos, LivingEntity entity,
			long created, long expires, double radius, Consumer<LivingEntity> action, SoulFx.Palette palette) {
			this.owner = owner;
			this.dimension = dimension;
			this.kind = kind;
			this.pos = pos;
			this.entity = entity;
			this.created = created;
			this.expires = expires;
			this.radius = radius;
			this.action = action;
			this.palette = palette;
		}

		public Kind kind() {
			return kind;
		}

		public Vec3 position() {
			return entity != null ? entity.position() : pos;
		}

		public LivingEntity entity() {
			return entity;
		}

		public ResourceKey<Level> dimension() {
			return dimension;
		}
	}

	/**
	 * Lists are emptied but kept until tick removes the owner's entry.
	 */
	private static final Map<UUID, List<Mark>> MARKS = new HashMap<>();

	private MarkService() {
	}

	public static int lifetime(ServerPlayer owner, int ticks) {
		// With the talent, 100 ticks becomes round(150.0) = 150.
		return TalentEffects.has(owner, "t01") ? (int) Math.round(ticks * PRECISE_LIFETIME) : ticks;
	}

	public static Vec3 placement(ServerPlayer owner, double reach) {
		if (TalentEffects.has(owner, "t01")) {
			// Reach 8 is raised to 16, while reach 20 stays 20.
			return Targeting.lookPoint(owner, Math.max(reach, PRECISE_REACH));
		}
		return Targeting.lookPoint(owner, reach);
	}

	public static Mark place(ServerPlayer owner, Kind kind, Vec3 pos, LivingEntity entity, int ticks, double radius,
		Consumer<LivingEntity> action, SoulFx.Palette palette) {
		List<Mark> list = MARKS.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>());
		// Evicted marks are dropped without running their action.
		while (list.size() >= MAX_MARKS) {
			list.removeFirst();
		}
		// Expiry is stamped in the owner's level time, but tick compares it against the mark's
		// level time.
		long now = owner.serverLevel().getGameTime();
		Mark mark = new Mark(owner.getUUID(), owner.level().dimension(), kind, pos, entity, now,
			now + lifetime(owner, ticks), radius, action, palette);
		list.add(mark);
		// The small lift keeps the ring above the ground surface.
		SoulFx.ring(owner.serverLevel(), mark.position().add(0, 0.05, 0), 0.6, palette.glow(), palette.spark(), SoulParticleOptions.RUNE, false);
		return mark;
	}

	public static List<Mark> marks(ServerPlayer owner) {
		// Callers get a copy, so they cannot add to or remove from the stored list.
		return List.copyOf(MARKS.getOrDefault(owner.getUUID(), List.of()));
	}

	public static Mark latest(ServerPlayer owner) {
		List<Mark> list = MARKS.getOrDefault(owner.getUUID(), List.of());
		for (int i = list.size() - 1; i >= 0; i--) {
			Mark m = list.get(i);
			if (m.dimension == owner.level().dimension()) {
				return m;
			}
		}
		return null;
	}

	public static LivingEntity latestCreature(ServerPlayer owner) {
		List<Mark> list = MARKS.getOrDefault(owner.getUUID(), List.of());
		for (int i = list.size() - 1; i >= 0; i--) {
			Mark m = list.get(i);
			// Compares level instances, so a creature in another dimension is skipped.
			if (m.entity != null && m.entity.isAlive() && m.entity.level() == owner.level()) {
				return m.entity;
			}
		}
		return null;
	}

	/** Removes and returns the most recent condition mark within reach of the owner in the
	 *  owner's dimension, or null if there is none. */
	public static Mark consumeCondition(ServerPlayer owner, double reach) {
		List<Mark> list = MARKS.getOrDefault(owner.getUUID(), List.of());
		for (int i = list.size() - 1; i >= 0; i--) {
			Mark m = list.get(i);
			if (m.kind == Kind.CONDITION && m.dimension == owner.level().dimension()
				&& (m.entity == null || m.entity.isAlive())
				&& m.position().distanceTo(owner.position()) <= reach) {
				// Removed without fire, so the action does not run.
				list.remove(i);
				return m;
			}
		}
		return null;
	}

	public static void onOwnerHit(ServerPlayer owner, LivingEntity target) {
		List<Mark> list = MARKS.get(owner.getUUID());
		if (list == null) {
			return;
		}
		// Iterates a copy because fire removes from the live list.
		for (Mark m : new ArrayList<>(list)) {
			// A seal only reacts to hits more than 10 ticks after it was placed.
			if (m.kind == Kind.SEAL && m.entity == target && owner.serverLevel().getGameTime() - m.created > 10L) {
				fire(list, m, target);
			}
		}
	}

	public static void onVibration(ServerLevel level, Vec3 at, LivingEntity source) {
		for (List<Mark> list : MARKS.values()) {
			for (Mark m : new ArrayList<>(list)) {
				if (m.kind == Kind.SOUND && m.dimension == level.dimension() && !m.fired
					&& m.position().distanceTo(at) <= m.radius && (source == null || !source.getUUID().equals(m.owner))) {
					fire(list, m, source);
				}
			}
		}
	}

	private static void fire(List<Mark> list, Mark m, LivingEntity target) {
		// Marking and removing before the action means an action that raises another vibration
		// cannot fire this mark again.
		m.fired = true;
		list.remove(m);
		if (m.action != null) {
			m.action.accept(target);
		}
	}

	public static void tick(MinecraftServer server) {
		Iterator<Map.Entry<UUID, List<Mark>>> it = MARKS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, List<Mark>> e = it.next();
			ServerPlayer owner = server.getPlayerList().getPlayer(e.getKey());
			List<Mark> list = e.getValue();
			for (Mark m : new ArrayList<>(list)) {
				ServerLevel level = server.getLevel(m.dimension);
				// The mark is dropped if its level is not loaded or its tracked entity is dead.
				if (level == null || (m.entity != null && !m.entity.isAlive())) {
					list.remove(m);
					continue;
				}
				long now = level.getGameTime();
				if (now >= m.expires) {
					if (m.kind == Kind.SEAL) {
						// An expiring seal fires on its own entity instead of vanishing silently.
						fire(list, m, m.entity);
					} else {
						list.remove(m);
					}
					continue;
				}
				// Traps test every fourth tick, and only while the owner is online and in the
				// mark's level.
				if (m.kind == Kind.TRAP && now % 4 == 0 && owner != null && owner.level() == level) {
					for (LivingEntity caught : Targeting.zone(owner, m.position(), m.radius, 1)) {
						fire(list, m, caught);
						// Only the first creature found triggers the trap.
						break;
					}
				}
				if (now % 20 == 0 && owner != null) {
					// Traps and sound marks draw their full radius, while other kinds use a fixed
					// 0.5 ring.
					SoulFx.ringFor(owner, level, m.position().add(0, 0.05, 0), m.kind == Kind.TRAP || m.kind == Kind.SOUND ? m.radius : 0.5,
						m.palette.glow(), m.palette.spark(), m.kind == Kind.SOUND ? SoulParticleOptions.RING : SoulParticleOptions.RUNE);
				}
			}
			// Owners with no marks left leave the map.
			if (list.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Drops the owner's marks without running any action.
	 */
	public static void forget(UUID owner) {
		MARKS.remove(owner);
	}

	public static void clearAll() {
		MARKS.clear();
	}
}
