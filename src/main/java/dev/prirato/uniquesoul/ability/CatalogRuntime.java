/*
 * Runs the catalog principles as server-side state held in static collections: per-owner timed
 * windows, area zones, turned projectiles, pending pulls, free-cast grants, garden counters and
 * sundered armor. The entry points combat, peaceful and ultimate switch on the ability's principle
 * and object kind. Each returns null on success or a short reason such as "busy", "no_target",
 * "no_place" or "invalid". The event hooks read WINDOWS and ZONES to store, reflect, pull or
 * redirect whatever reaches a bearer. tick() expires windows and zones, runs their per-tick work,
 * releases stored charge when a window or zone closes, and restores sundered armor. onOwnerGone
 * and clearAll drop the held state.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.ElementFill;
import dev.prirato.uniquesoul.generator.ObjectKind;
import dev.prirato.uniquesoul.generator.Principle;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Runtime for the catalog principles: combat, peaceful and ultimate casts, the timed windows
 * and zones they open, and the event hooks that feed them.
 */
public final class CatalogRuntime {
	/** The principles this runtime handles. */
	public static final Set<Principle> PRINCIPLES = Set.of(Principle.TRANSFER, Principle.REFLECTION,
			Principle.DIVISION, Principle.ESCALATION, Principle.MARK, Principle.INVERSION, Principle.ABSORPTION, Principle.GENESIS);

	/** Most stacks an escalation window builds. */
	public static final int MAX_STACKS = 5;
	/** Most sound charge a holding window stores. */
	public static final int MAX_SOUNDS = 10;
	/** Ticks between free casts granted by the current resonance. */
	public static final int CURRENT_FREE_TICKS = 600;
	/** Casts needed before the garden resonance blooms. */
	public static final int GARDEN_VINES = 5;
	/** Share of elemental damage an absorption window takes. */
	public static final double ELEMENT_ABSORB = 0.5;

	/** A timed window the owner holds open. */
	private enum WindowKind {REFLECT, ESCALATE, ABSORB, REDIRECT, INVERT, HOLD_SOUND, REPEAT_SOUND, BOUNCE}

	/**
	 * Holds the state of one owner's open window; WINDOWS holds at most one per owner. Each kind
	 * reads only some fields: ABSORB and HOLD_SOUND accumulate into stored, ESCALATE uses stacks
	 * or targetStacks depending on the object kind, INVERT throttles bonuses through lastBonus,
	 * REPEAT_SOUND bounds its replays by the size of sounds, and impulse reflection uses
	 * lastAttacker.
	 */
	private static final class Window {
		final AbilityContext ctx;
		final WindowKind kind;
		/**
		 * Absolute game time at which tick() closes the window, compared as now >= end.
		 */
		final long end;
		final boolean ultimate;
		/**
		 * Absorbed damage for ABSORB, or the count of heard vibrations for HOLD_SOUND, which
		 * onVibration caps at MAX_SOUNDS.
		 */
		double stored;
		int stacks;
		/**
		 * Per-victim escalation counts for objects other than STATE and IMPULSE; an entry is
		 * removed when it reaches MAX_STACKS.
		 */
		final Map<UUID, Integer> targetStacks = new HashMap<>();
		final Map<UUID, Long> lastBonus = new HashMap<>();
		final List<Recorded> sounds = new ArrayList<>();
		/**
		 * Set by onDamagePost for any window whose bearer is struck, and read by onKnockback for
		 * impulse reflection.
		 */
		LivingEntity lastAttacker;

		Window(AbilityContext ctx, WindowKind kind, long end, boolean ultimate) {
			this.ctx = ctx;
			this.kind = kind;
			this.end = end;
			this.ultimate = ultimate;
		}
	}

	/**
	 * A vibration a repeating window answered. The list only bounds how many replays one window
	 * schedules; the replay itself receives the source and position directly.
	 */
	private record Recorded(LivingEntity source, Vec3 pos) {
	}

	/** A timed area the owner holds. */
	private enum ZoneKind {REVERSE_PROJECTILES, CONSUME_PROJECTILES, FIELD, LEVITATE, REFLECT_ZONE}

	/**
	 * A fixed-position area. The center is captured at cast time and does not follow the bearer.
	 * touched ensures reflection and levitation apply once per entity, and consumed counts
	 * projectiles swallowed for the closing shard release.
	 */
	private static final class Zone {
		final AbilityContext ctx;
		final ZoneKind kind;
		final Vec3 center;
		final double radius;
		final long end;
		int consumed;
		final Set<UUID> touched = new HashSet<>();

		Zone(AbilityContext ctx, ZoneKind kind, Vec3 center, double radius, long end) {
			this.ctx = ctx;
			this.kind = kind;
			this.center = center;
			this.radius = radius;
			this.end = end;
		}
	}

	/**
	 * Keyed by owner UUID, so an owner holds at most one window; window() answers "busy" while one
	 * is open. onFall looks this map up by the falling entity's own UUID.
	 */
	private static final Map<UUID, Window> WINDOWS = new HashMap<>();
	/**
	 * Unlike windows, zones have no per-owner limit; each cast that adds one simply appends to the
	 * list.
	 */
	private static final List<Zone> ZONES = new ArrayList<>();
	/** Projectiles the runtime turned, with the cast that turned them. */
	private static final Map<UUID, AbilityContext> TURNED = new HashMap<>();
	/** Entities to be pulled toward the owner on their next knockback. */
	private static final Map<UUID, AbilityContext> PULL = new HashMap<>();
	/** When the current resonance last granted each owner a free cast. */
	private static final Map<UUID, Long> CURRENT_FREE = new HashMap<>();
	/**
	 * Owners with one pending free cast. Because this is a set, repeated grants before spending do
	 * not accumulate.
	 */
	private static final Set<UUID> FREE_COOLDOWN = new HashSet<>();
	/**
	 * Per-owner count of successful casts under the garden resonance; garden() removes the entry
	 * when it blooms.
	 */
	private static final Map<UUID, Integer> GARDEN = new HashMap<>();
	/** Sundered targets whose armor must be restored. */
	private static final List<Sunder> SUNDERS = new ArrayList<>();

	/**
	 * A sundered entity and the absolute game time at which tick() removes the armor modifier.
	 */
	private record Sunder(LivingEntity target, long end) {
	}

	/**
	 * Only static members; never instantiated.
	 */
	private CatalogRuntime() {}

	// dispatch

	/** Routes a catalog combat cast; null on success. */
	static String combat(AbilityContext ctx) {
		// Each case either opens a window, which can fail with "busy", or delegates to a
		// per-principle handler that returns its own reason; any other principle yields "invalid".
		AbilitySpec ability = ctx.ability();
		String result = switch (ability.principle()) {
			case HOLDING -> window(ctx, WindowKind.HOLD_SOUND, ability.durationSeconds(), false);
			case REPEAT -> window(ctx, WindowKind.REPEAT_SOUND, ability.durationSeconds(), false);
			case TRANSFER -> transfer(ctx);
			case REFLECTION -> window(ctx, WindowKind.REFLECT, ability.durationSeconds(), false);
			case DIVISION -> division(ctx);
			case ESCALATION -> window(ctx, WindowKind.ESCALATE, ability.durationSeconds(), false);
			case MARK -> mark(ctx);
			case INVERSION -> inversion(ctx);
			case ABSORPTION -> absorption(ctx);
			case GENESIS -> genesis(ctx);
			default -> "invalid";
		};
		// A successful cast with the garden resonance grows one vine.
		if (result == null && "garden".equals(ability.resonance()))
			garden(ctx);
		return result;
	}

	/**
	 * Opens a window for the owner and plays its opening visuals. The window is keyed by the owner
	 * even when the bearer is a different entity, and the hooks match it through ctx.bearer().
	 */
	private static String window(AbilityContext ctx, WindowKind kind, double seconds, boolean ultimate) {
		UUID id = ctx.owner().getUUID();
		// An open window of any kind blocks a new one; the existing window is left untouched.
		if (WINDOWS.containsKey(id)) return "busy";
		// The duration is floored at one second before conversion, so a zero or negative duration
		// still gives a short window.
		Window w = new Window(ctx, kind, ctx.level().getGameTime() + AbilityRuntime.ticks(Math.max(1, seconds)), ultimate);
		// An ultimate escalation starts full. In the STATE branch of escalate the count then stays
		// at MAX_STACKS, so every blow deals the ability's full damage and never triggers the
		// reset.
		if (ultimate && kind == WindowKind.ESCALATE) w.stacks = MAX_STACKS;
		WINDOWS.put(id, w);
		Vec3 at = ctx.bearer().position();
		switch (kind) {
			case REFLECT -> SoulFx.dome(ctx.level(), at.add(0, 1, 0), 1.3, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RING, 30);
			case ABSORB, HOLD_SOUND -> ElementEffects.vortex(ctx, at, ctx.level().getGameTime());
			case REPEAT_SOUND -> ElementEffects.echo(ctx, at);
			default -> ElementEffects.spiral(ctx.level(), at, ctx.palette());
		}
		if (ctx.embodiment() != null) ctx.embodiment().gesture(at.add(0, 1.2, 0), 8);
		return null;
	}

	// ===== transfer =====

	private static String transfer(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		LivingEntity bearer = ctx.bearer();
		// PROJECTILE opens a redirect window, SPACE teleports with strikes at both ends, BLOCK
		// slides targets, and every other object kind swaps places with the aimed target.
		switch (ability.object()) {
			case PROJECTILE -> {
				// Redirect: open a window that turns every shot passing through the radius.
				String problem = window(ctx, WindowKind.REDIRECT, ability.durationSeconds(), false);
				if (problem == null)
					ElementEffects.zone(ctx, bearer.position(), Math.max(1.5, ability.radius()));
				return problem;
			}
			case SPACE -> {
				// Looks for a free spot from the aim point back toward the owner, so aiming into a
				// wall lands short of it; null means no spot fits the owner's body.
				Vec3 to = safeStand(ctx.level(), owner, AbilityRuntime.aimPoint(ctx), owner.position());
				if (to == null) return "no_place";
				Vec3 from = owner.position();
				// Departure and arrival both strike whatever stands there.
				strikeAround(ctx, from, Math.max(1.5, ability.radius()), ability.damage());
				owner.teleportTo(to.x, to.y, to.z);
				// Clears accumulated fall distance so the teleport does not carry a pending fall
				// into the new position.
				owner.fallDistance = 0;
				ElementEffects.trail(ctx, from.add(0, 1, 0), to.add(0, 1, 0));
				strikeAround(ctx, to, Math.max(1.5, ability.radius()), ability.damage());
				return null;
			}
			case BLOCK -> {
				List<LivingEntity> targets = AbilityRuntime.acquire(ctx, Math.max(1, ability.targets()));
				if (targets.isEmpty()) return "no_target";
				// Flattened to the horizontal plane so targets slide along the ground rather than
				// into it or up into the air.
				Vec3 dir = owner.getLookAngle().multiply(1, 0, 1).normalize();
				// Each target still alive on delivery slides along the look direction; hitting a wall hurts more.
				AbilityRuntime.deliver(ctx, targets.getFirst().position(), () -> {
					for (LivingEntity t : targets) {
						if (!t.isAlive()) continue;
						Vec3 start = t.position();
						// Worked numbers: with reach 6 the slide is capped at 4. A target stopped
						// after 3.0 blocks is below 3.5 and counts as slammed, taking 1.5 times
						// the damage. A target stopped at 3.75 takes normal damage. Moved is
						// always a multiple of 0.25.
						double moved = slide(ctx.level(), t, dir, Math.min(ability.reach(), 4.0));
						boolean slammed = moved < Math.min(ability.reach(), 4.0) - 0.5;
						double damage = ability.damage() * (slammed ? 1.5 : 1.0);
						AbilityService.hurt(ctx, t, (float) damage);
						ElementEffects.onHit(ctx, t, damage);
						if (ability.controlSeconds() > 0)
							ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
						ElementEffects.trail(ctx, start.add(0, 0.6, 0), t.position().add(0, 0.6, 0));
					}
				});
				return null;
			}
			default -> {
				// Swap: owner and target trade places and the target is hurt.
				LivingEntity target = AbilityRuntime.aimTarget(ctx);
				// The range check runs at cast time against a reach capped at 4 plus half a block
				// of slack; later movement before delivery is not rechecked.
				if (target == null || target.distanceTo(owner) > Math.min(ability.reach(), 4.0) + 0.5) return "no_target";
				boolean current = "current".equals(ability.resonance());
				// Both positions are read inside the delivery callback, so the swap uses where the
				// two stand at delivery, not at cast.
				AbilityRuntime.deliver(ctx, target.position(), () -> {
					if (!target.isAlive()) return;
					Vec3 mine = owner.position();
					Vec3 theirs = target.position();
					owner.teleportTo(theirs.x, theirs.y, theirs.z);
					target.teleportTo(mine.x, mine.y, mine.z);
					ElementEffects.trail(ctx, mine.add(0, 1, 0), theirs.add(0, 1, 0));
					AbilityService.hurt(ctx, target, (float) ability.damage());
					ElementEffects.onHit(ctx, target, ability.damage());
					if (ability.controlSeconds() > 0)
						ElementEffects.slow(target, AbilityRuntime.ticks(ability.controlSeconds()), 1);
					// The stored time defaults to -100000, so an owner's first wet swap always
					// grants. After a grant at tick 1000, the next can come no earlier than tick
					// 1600.
					long now = ctx.level().getGameTime();
					// The current resonance on a wet target makes the next cast free, at most once per CURRENT_FREE_TICKS.
					if (current && target.isInWaterOrRain()
							&& now - CURRENT_FREE.getOrDefault(owner.getUUID(), -100_000L) >= CURRENT_FREE_TICKS) {
						CURRENT_FREE.put(owner.getUUID(), now);
						FREE_COOLDOWN.add(owner.getUUID());
					}
				});
				return null;
			}
		}
	}

	/** Spends a pending free cast; true if the owner had one. */
	public static boolean consumeFreeCooldown(ServerPlayer owner) {
		// Set.remove reports whether the owner was present, so checking and spending happen in one
		// step.
		return FREE_COOLDOWN.remove(owner.getUUID());
	}

	/** Slides an entity along a direction until it hits something solid; returns the distance it slid. */
	private static double slide(ServerLevel level, LivingEntity e, Vec3 dir, double distance) {
		// Advances in quarter-block steps and stops before the first step whose box would collide.
		// The box is shifted from the entity's unmoved position, since the entity is moved only
		// once at the end. The 1e-6 slack keeps the final step when the distance is an exact
		// multiple of the step.
		double moved = 0;
		Vec3 pos = e.position();
		double step = 0.25;
		while (moved + step <= distance + 1e-6) {
			Vec3 next = pos.add(dir.scale(step));
			AABB box = e.getBoundingBox().move(next.subtract(e.position()));
			if (!level.noCollision(e, box)) break;
			pos = next;
			moved += step;
		}
		// A single teleport to the last free position. hurtMarked makes the server send the
		// entity's new motion to clients.
		e.teleportTo(pos.x, pos.y, pos.z);
		e.hurtMarked = true;
		return moved;
	}

	/** The first spot from the aim point back toward the start where the body fits; null if none. */
	private static Vec3 safeStand(ServerLevel level, Entity e, Vec3 aim, Vec3 from) {
		// Walks from the aim point toward the start in half-block steps and returns the first
		// point where the entity's box fits. When aim and start coincide, the unit is zero and
		// only the aim point itself is tested. Example: an aim 10 blocks out tests 10, 9.5, 9 and
		// so on back toward the start.
		Vec3 dir = from.subtract(aim);
		double length = dir.length();
		Vec3 unit = length < 1e-4 ? Vec3.ZERO : dir.scale(1 / length);
		for (double back = 0; back <= length; back += 0.5) {
			Vec3 p = aim.add(unit.scale(back));
			if (level.noCollision(e, e.getBoundingBox().move(p.subtract(e.position()))))
				return p;
		}
		return null;
	}

	/** Instant strike on everyone around one point. */
	private static void strikeAround(AbilityContext ctx, Vec3 at, double radius, double damage) {
		// The target count is floored at one, so an ability with zero targets still hits the
		// nearest harmable entity.
		for (LivingEntity t : Targeting.zone(ctx.owner(), at, radius, Math.max(1, ctx.ability().targets()))) {
			AbilityService.hurt(ctx, t, (float) damage);
			ElementEffects.onHit(ctx, t, damage);
		}
		ElementEffects.zone(ctx, at, radius);
	}

	// ===== division =====

	private static String division(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		switch (ability.object()) {
			case SPACE -> {
				// Throws everyone in the area outward from the center.
				Vec3 center = AbilityRuntime.center(ctx);
				// The radius is floored at 1.5, and the cap is two more than the ability's target
				// count, with a minimum of two.
				List<LivingEntity> targets = Targeting.zone(owner, center, Math.max(1.5, ability.radius()),
						Math.max(2, ability.targets() + 2));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, center, () -> {
					SoulFx.shockwave(ctx.level(), center.add(0, 0.2, 0), 0.5, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.SHARD);
					for (LivingEntity t : targets) {
						// Horizontal direction away from the center. A target exactly on the
						// center gets +x, because normalizing a zero vector would give no push.
						Vec3 away = t.position().subtract(center).multiply(1, 0, 1);
						away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
						t.push(away.x * 0.9, 0.25, away.z * 0.9);
						t.hurtMarked = true;
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						if (ability.controlSeconds() > 0)
							ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
					}
				});
				return null;
			}
			case BLOCK -> {
				// A cut along the ground that hits everyone on the line.
				Vec3 origin = ctx.remote() ? ctx.embodiment().position() : ctx.bearer().position();
				// Aims at the focus entity when there is one, otherwise along the owner's look,
				// flattened so the cut runs along the ground.
				Vec3 dir = (ctx.focus() != null ? ctx.focus().position().subtract(origin) : owner.getLookAngle()).multiply(1, 0, 1).normalize();
				Vec3 end = origin.add(dir.scale(ability.reach()));
				AbilityRuntime.deliver(ctx, end, () -> {
					SoulFx.cut(ctx.level(), origin.add(0, 0.1, 0), end.add(0, 0.1, 0), ctx.palette().glow(), ElementFill.of(ability.element()) == null ? ctx.palette().spark() : SoulFx.style(ability.element(), ctx.palette()).color());
					// A box spanning the cut, widened 0.8 horizontally and 1.0 vertically so
					// entities beside the line are caught.
					AABB line = new AABB(origin, end).inflate(0.8, 1.0, 0.8);
					int hits = 0;
					for (LivingEntity t : ctx.level().getEntitiesOfClass(LivingEntity.class, line, e -> Targeting.harmable(owner, e))) {
						// The counter is tested before the hit, so exactly max(3, 2 × targets)
						// entities are struck. With targets 1 that is three; with targets 4 it is
						// eight.
						if (hits++ >= Math.max(3, ability.targets() * 2)) break;
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						if (ability.controlSeconds() > 0)
							ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
					}
					// Traces are left at the middle and the far end of the cut.
					ElementEffects.trace(ctx, origin.add(dir.scale(ability.reach() * 0.5)), 80);
					ElementEffects.trace(ctx, end, 80);
				});
				return null;
			}
			default -> {
				// Strips armor and absorption from the targets, then strikes.
				List<LivingEntity> targets = AbilityRuntime.acquire(ctx, Math.max(1, ability.targets()));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, targets.getFirst().position(), () -> {
					for (LivingEntity t : targets) {
						if (!t.isAlive()) continue;
						// Sunder lowers armor by 4 until the ability duration passes, floored at
						// one second; tick() removes the modifier afterwards.
						sunder(t, AbilityRuntime.ticks(Math.max(1, ability.durationSeconds())), 4.0);
						// Absorption hearts go before the hit lands.
						t.setAbsorptionAmount(0);
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						SoulFx.cut(ctx.level(), ElementEffects.center(t).add(-0.6, 0.6, 0), ElementEffects.center(t).add(0.6, -0.6, 0), ctx.palette().glow(), ctx.palette().spark());
					}
				});
				return null;
			}
		}
	}

	/**
	 * One fixed modifier id, so a second sunder on the same entity replaces the first instead of
	 * stacking.
	 */
	private static final ResourceLocation SUNDER = ResourceLocation.fromNamespaceAndPath("uniquesoul", "sunder");

	/**
	 * Applies a flat armor reduction and records when to restore it. Entities without an armor
	 * attribute are skipped and never recorded.
	 */
	private static void sunder(LivingEntity target, int ticks, double armor) {
		AttributeInstance instance = target.getAttribute(Attributes.ARMOR);
		if (instance == null) return;
		instance.addOrUpdateTransientModifier(new AttributeModifier(SUNDER, -armor, AttributeModifier.Operation.ADD_VALUE));
		// Dropping any older entry keeps one entry per target, so the newest end time wins.
		SUNDERS.removeIf(s -> s.target == target);
		SUNDERS.add(new Sunder(target, target.level().getGameTime() + ticks));
	}

	// ===== marking =====

	private static String mark(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		// Lifetime of the marks; the seal branches floor it at 20 ticks, while the trap and sound
		// marks multiply it and floor it at 200.
		int life = AbilityRuntime.ticks(Math.max(1, ability.durationSeconds()));
		switch (ability.object()) {
			case SPACE -> {
				// A seal on the ground that resolves on everyone in range when it triggers.
				Vec3 at = AbilityRuntime.aimPoint(ctx);
				double r = Math.max(1.5, ability.radius());
				// The callback runs when MarkService triggers the seal. It resolves strength 2 on
				// up to targets + 3 entities, at least two, around the seal.
				MarkService.place(owner, MarkService.Kind.SEAL, at, null, Math.max(20, life), r, s -> {
					// The condition governs only the damage loop; the shockwave and trace below
					// play regardless.
					if (owner.level() == ctx.level()) // the seal's own dimension, not one the owner went to
					for (LivingEntity t : Targeting.zone(owner, at, r, Math.max(2, ability.targets() + 3)))
						ElementEffects.onResolve(ctx, t, 2, ability.damage());
					SoulFx.shockwave(ctx.level(), at.add(0, 0.2, 0), 0.4, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RUNE);
					ElementEffects.trace(ctx, at, 80);
				}, ctx.palette());
				ElementEffects.zone(ctx, at, r);
				return null;
			}
			case BLOCK -> {
				// A trap on the ground; whoever springs it is hurt and slowed.
				Vec3 at = AbilityRuntime.aimPoint(ctx);
				// The trap lasts four times the mark life, at least 200 ticks, with a 1.5 radius.
				// The callback receives whoever sprang it, which can be null or already dead.
				MarkService.place(owner, MarkService.Kind.TRAP, at, null, Math.max(200, life * 4), 1.5, caught -> {
					if (caught == null || !caught.isAlive()) return;
					AbilityService.hurt(ctx, caught, (float) ability.damage());
					ElementEffects.onHit(ctx, caught, ability.damage());
					if (ability.controlSeconds() > 0)
						ElementEffects.slow(caught, AbilityRuntime.ticks(ability.controlSeconds()), 2);
					ElementEffects.trace(ctx, caught.position(), 80);
					ElementEffects.shatter(ctx, ElementEffects.center(caught), 16);
				}, ctx.palette());
				ElementEffects.zone(ctx, at, 1.5);
				return null;
			}
			case SOUND -> {
				// A listening mark: when it triggers, everyone in range glows, is slowed and hurt.
				Vec3 at = AbilityRuntime.aimPoint(ctx);
				double r = Math.max(2, ability.radius());
				// The listening mark lasts five times the mark life, at least 200 ticks, with a
				// radius of at least 2.
				MarkService.place(owner, MarkService.Kind.SOUND, at, null, Math.max(200, life * 5), r, source -> {
					// As with the seal, only the loop depends on the dimension check; the
					// shockwave always plays.
					if (owner.level() == ctx.level()) // the mark's own dimension, not one the owner went to
					for (LivingEntity t : Targeting.zone(owner, at, r, Math.max(2, ability.targets() + 2))) {
						t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false, false));
						// Slow lasts at least one second here even when the ability has no control
						// time.
						ElementEffects.slow(t, AbilityRuntime.ticks(Math.max(1, ability.controlSeconds())), 1);
						AbilityService.hurt(ctx, t, (float) ability.damage());
					}
					SoulFx.shockwave(ctx.level(), at.add(0, 0.2, 0), 0.4, Element.ECHO.color(), ctx.palette().glow(), SoulParticleOptions.NOTE);
				}, ctx.palette());
				return null;
			}
			default -> {
				// Seals each target; the seal resolves on them when it triggers.
				List<LivingEntity> targets = AbilityRuntime.acquire(ctx, Math.max(1, ability.targets()));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, targets.getFirst().position(), () -> {
					for (LivingEntity t : targets) {
						// A radius-zero seal attached to the entity rather than a position. The
						// matching glow lasts the same time, so the sealed entity stays visible
						// until it resolves.
						MarkService.place(owner, MarkService.Kind.SEAL, null, t, Math.max(20, life), 0, sealed -> {
							if (sealed == null || !sealed.isAlive()) return;
							ElementEffects.onResolve(ctx, sealed, 2, ability.damage());
							ElementEffects.trace(ctx, sealed.position(), 80);
						}, ctx.palette());
						t.addEffect(new MobEffectInstance(MobEffects.GLOWING, Math.max(20, life), 0, false, false, false));
						ElementEffects.hit(ctx, ElementEffects.center(t), 8);
					}
				});
				return null;
			}
		}
	}

	// ===== inversion =====

	private static String inversion(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		switch (ability.object()) {
			case PROJECTILE -> {
				// A zone around the bearer that turns incoming projectiles back.
				Vec3 at = ctx.bearer().position();
				// The zone stays where the bearer stood at cast time; tick() reflects foreign
				// projectiles that come within the radius.
				ZONES.add(new Zone(ctx, ZoneKind.REVERSE_PROJECTILES, at, Math.max(1.5, ability.radius()),
						ctx.level().getGameTime() + AbilityRuntime.ticks(Math.max(1, ability.durationSeconds()))));
				ElementEffects.zone(ctx, at, Math.max(1.5, ability.radius()));
				return null;
			}
			case SPACE -> {
				// Launches the targets upward and slows them a moment later.
				Vec3 center = AbilityRuntime.center(ctx);
				List<LivingEntity> targets = Targeting.zone(owner, center, Math.max(1.5, ability.radius()),
						Math.max(2, ability.targets() + 2));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, center, () -> {
					for (LivingEntity t : targets) {
						// Keeps 30% of horizontal motion and replaces vertical motion with a fixed
						// upward 0.85.
						t.setDeltaMovement(t.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, 0.85, 0));
						t.hurtMarked = true;
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						if (ability.controlSeconds() > 0)
							AbilityRuntime.schedule(ctx.level(), 12, () -> ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1));
					}
					SoulFx.spiral(ctx.level(), center, Math.max(1, ability.radius()), 2.5, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.WISP);
				});
				return null;
			}
			case STATE -> {
				// Turns the targets' beneficial effects into their opposites.
				List<LivingEntity> targets = AbilityRuntime.acquire(ctx, Math.max(1, ability.targets()));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, targets.getFirst().position(), () -> {
					for (LivingEntity t : targets) {
						// The inverted effects last at most twice the control time, with a floor
						// of two seconds.
						invertEffects(t, AbilityRuntime.ticks(Math.max(2, ability.controlSeconds() * 2)));
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						if (ability.controlSeconds() > 0)
							ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
					}
				});
				return null;
			}
			default -> {
				// A window in which the owner's hits pull victims in and deal bonus damage.
				return window(ctx, WindowKind.INVERT, ability.durationSeconds(), false);
			}
		}
	}

	/**
	 * Pairs beneficial effects with harmful opposites; several keys share a value. Beneficial
	 * effects missing from this map are removed by invertEffects without a replacement.
	 */
	private static final Map<Holder<MobEffect>, Holder<MobEffect>> INVERSE =
			Map.of(
					MobEffects.MOVEMENT_SPEED, MobEffects.MOVEMENT_SLOWDOWN,
					MobEffects.DAMAGE_BOOST, MobEffects.WEAKNESS,
					MobEffects.REGENERATION, MobEffects.POISON,
					MobEffects.DIG_SPEED, MobEffects.DIG_SLOWDOWN,
					MobEffects.JUMP, MobEffects.MOVEMENT_SLOWDOWN,
					MobEffects.INVISIBILITY, MobEffects.GLOWING,
					MobEffects.DAMAGE_RESISTANCE, MobEffects.WEAKNESS,
					MobEffects.HEALTH_BOOST, MobEffects.HUNGER,
					MobEffects.NIGHT_VISION, MobEffects.BLINDNESS,
					MobEffects.SLOW_FALLING, MobEffects.LEVITATION);

	/** Turns an entity's beneficial effects into their opposites for a while; plain weakness if it had none. */
	private static void invertEffects(LivingEntity t, int maxTicks) {
		// Beneficial effects are collected first and removed afterwards. Removing them while
		// iterating the live active-effect collection would risk a
		// ConcurrentModificationException.
		var helpful = new ArrayList<MobEffectInstance>();
		for (MobEffectInstance e : t.getActiveEffects())
			if (e.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) helpful.add(e);
		for (MobEffectInstance e : helpful) {
			t.removeEffect(e.getEffect());
			var inverse = INVERSE.get(e.getEffect());
			if (inverse != null) {
				// Example: Strength III (amplifier 2) with 400 ticks left, and maxTicks 80,
				// becomes Weakness with amplifier 1 for 80 ticks.
				int ticks = Math.min(maxTicks, e.getDuration());
				// Duration and amplifier are capped; levitation lasts at most half a second.
				t.addEffect(new MobEffectInstance(inverse, inverse == MobEffects.LEVITATION ? Math.min(10, ticks) : ticks,
						Math.min(1, e.getAmplifier()), false, true, true));
			}
		}
		// The fallback applies only when no beneficial effect was present. A target whose
		// beneficial effects all lack inverses loses them and gets nothing in their place.
		if (helpful.isEmpty())
			t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.min(maxTicks, 60), 0, false, true, true));
	}

	// ===== absorption =====

	private static String absorption(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		switch (ability.object()) {
			case PROJECTILE -> {
				// A zone that swallows incoming projectiles and releases them as shards when it closes.
				Vec3 at = ctx.bearer().position();
				// Projectiles swallowed by this zone are counted in consumed and released by
				// releaseShards when the zone closes.
				ZONES.add(new Zone(ctx, ZoneKind.CONSUME_PROJECTILES, at, Math.max(1.5, ability.radius()),
						ctx.level().getGameTime() + AbilityRuntime.ticks(Math.max(1, ability.durationSeconds()))));
				ElementEffects.zone(ctx, at, Math.max(1.5, ability.radius()));
				return null;
			}
			case BLOCK -> {
				// Strikes everyone around the aim point and puts out fires there.
				Vec3 at = AbilityRuntime.aimPoint(ctx);
				double r = Math.max(1.5, ability.radius());
				List<LivingEntity> targets = Targeting.zone(owner, at, r, Math.max(2, ability.targets() + 2));
				if (targets.isEmpty()) return "no_target";
				AbilityRuntime.deliver(ctx, at, () -> {
					ElementEffects.vortex(ctx, at, ctx.level().getGameTime());
					for (LivingEntity t : targets) {
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
						if (ability.controlSeconds() > 0)
							ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 2);
					}
					// The fire search uses the damage radius rounded up.
					drinkFire(ctx, BlockPos.containing(at), (int) Math.ceil(r));
				});
				return null;
			}
			default -> {
				// A window: absorbed damage is stored and released when it closes.
				return window(ctx, WindowKind.ABSORB, ability.durationSeconds(), false);
			}
		}
	}

	/** Puts out up to 27 fire blocks around the center. */
	private static int drinkFire(AbilityContext ctx, BlockPos center, int r) {
		// Scans a box ±r horizontally and from one below to two above the center, stopping after
		// 27 fires. Each fire is checked with mayChange before removal. Example: r = 2 scans 5 × 4
		// × 5 = 100 positions.
		int count = 0;
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -1, -r), center.offset(r, 2, r))) {
			if (count >= 27) break;
			BlockState state = ctx.level().getBlockState(pos);
			if (!(state.getBlock() instanceof BaseFireBlock)) continue;
			if (!mayChange(ctx.owner(), pos, state)) continue;
			ctx.level().removeBlock(pos, false);
			count++;
		}
		return count;
	}

	/** Whether the owner may change this block: spawn protection, interaction rights, world border and the break event. */
	private static boolean mayChange(ServerPlayer owner, BlockPos pos, BlockState state) {
		// The cheap checks come first, so the break event is posted only for positions that pass
		// spawn protection, interaction rights and the world border. A cancelled event means the
		// block stays.
		ServerLevel level = owner.serverLevel();
		if (owner.server.isUnderSpawnProtection(level, pos, owner) || !level.mayInteract(owner, pos)
				|| !level.getWorldBorder().isWithinBounds(pos))
			return false;
		return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, owner)).isCanceled();
	}

	// ===== genesis =====

	private static String genesis(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		switch (ability.object()) {
			case PROJECTILE -> {
				// Strikes the first target and spreads to others within 5 blocks of it.
				List<LivingEntity> targets = new ArrayList<>(AbilityRuntime.acquire(ctx, Math.max(1, ability.targets())));
				if (targets.isEmpty()) return "no_target";
				LivingEntity first = targets.getFirst();
				// Fills the remaining slots from harmable entities within 5 blocks of the first
				// target, skipping ones already chosen. Example: targets 3 with one acquired adds
				// up to two neighbors.
				for (LivingEntity near : Targeting.zone(owner, first.position(), 5, Math.max(1, ability.targets()),
						e -> e != first && Targeting.harmable(owner, e))) {
					if (targets.size() >= Math.max(1, ability.targets())) break;
					if (!targets.contains(near)) targets.add(near);
				}
				AbilityRuntime.deliver(ctx, first.position(), () -> {
					for (LivingEntity t : targets) {
						// Each trail starts at the cast origin, so the chain is drawn as separate
						// lines from the caster.
						ElementEffects.trail(ctx, ctx.origin(), ElementEffects.center(t));
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
					}
				});
				return null;
			}
			case SPACE -> {
				// A damaging field at the aim point.
				Vec3 at = AbilityRuntime.aimPoint(ctx);
				// The zone is created inside the delivery callback, so both its start and its end
				// time count from delivery.
				AbilityRuntime.deliver(ctx, at, () -> ZONES.add(new Zone(ctx, ZoneKind.FIELD,
						at, Math.max(1.5, ability.radius()),
						ctx.level().getGameTime() + AbilityRuntime.ticks(Math.max(2, ability.durationSeconds())))));
				return null;
			}
			default -> {
				// A wall ahead that throws up and hurts whoever stands where it rises.
				int placed = wall(ctx, AbilityRuntime.ticks(Math.max(2, ability.durationSeconds())),
						(int) Math.floor(Math.max(1, ability.radius())), true);
				return placed == 0 ? "no_place" : null;
			}
		}
	}

	/** Raises a temporary wall three blocks high across the owner's facing; returns the blocks placed. */
	private static int wall(AbilityContext ctx, int ticks, int half, boolean strike) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		LivingEntity bearer = ctx.bearer();
		// Uses the owner's horizontal facing even in a remote cast, so the wall runs across the
		// owner's view wherever it is raised.
		Direction facing = owner.getDirection();
		Direction side = facing.getClockWise();
		Vec3 base = ctx.remote() ? ctx.embodiment().position() : bearer.position();
		// Two blocks ahead of the bearer, or one ahead of the embodiment in a remote cast.
		BlockPos front = BlockPos.containing(base).relative(facing, ctx.remote() ? 1 : 2);
		BlockState block = buildBlock(ability);
		int placed = 0;
		// Only successful placements count toward the 27-block cap, and the cap stops the inner
		// loop. Example: half 4 gives 9 × 3 = 27 cells exactly; half 5 gives 33 cells but places
		// at most 27.
		for (int w = -half; w <= half; w++)
			for (int h = 0; h < 3 && placed < 27; h++) {
				BlockPos pos = front.relative(side, w).above(h);
				// Entities in a cell are thrown up and hurt before the block is placed there.
				if (strike) {
					for (LivingEntity t : ctx.level().getEntitiesOfClass(LivingEntity.class, new AABB(pos),
							e -> Targeting.harmable(owner, e))) {
						t.setDeltaMovement(t.getDeltaMovement().add(0, 0.7, 0));
						t.hurtMarked = true;
						AbilityService.hurt(ctx, t, (float) ability.damage());
						ElementEffects.onHit(ctx, t, ability.damage());
					}
				}
				if (TempBlocks.place(owner, pos, block, ticks) == TempBlocks.Placement.PLACED) placed++;
			}
		if (placed > 0)
			SoulFx.burst(ctx.level(), Vec3.atCenterOf(front.above()), ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.SHARD, 14, 0.15);
		return placed;
	}

	/** What a constructed block is made of, from its element and resonance. */
	private static BlockState buildBlock(AbilitySpec ability) {
		// The threshold resonance overrides the element. An unknown id resolves to air in the
		// block registry, and air falls back to cobblestone.
		String id = "threshold".equals(ability.resonance()) ? "minecraft:cobbled_deepslate" : ElementFill.of(ability.element()).buildBlock();
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
		return (block == Blocks.AIR ? Blocks.COBBLESTONE : block).defaultBlockState();
	}

	// ===== garden resonance =====

	private static void garden(AbilityContext ctx) {
		UUID id = ctx.owner().getUUID();
		// merge creates the entry at 1 or adds 1. On the fifth successful cast the count reaches
		// GARDEN_VINES, the entry is cleared, and the bloom hits up to 12 entities within 5
		// blocks.
		int vines = GARDEN.merge(id, 1, Integer::sum);
		ElementEffects.trace(ctx, ctx.bearer().position(), 100);
		if (vines >= GARDEN_VINES) {
			GARDEN.remove(id);
			Vec3 at = ctx.bearer().position();
			for (LivingEntity t : Targeting.zone(ctx.owner(), at, 5, 12)) {
				// 60 ticks of slowness at amplifier 3.
				ElementEffects.slow(t, 60, 3);
				AbilityService.hurt(ctx, t, (float) ctx.ability().damage());
			}
			SoulFx.ring(ctx.level(), at, 5, Element.SPROUT.color(), ctx.palette().glow(), SoulParticleOptions.LEAF, true);
		}
	}

	// ===== peaceful uses =====

	static String peaceful(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		// Peaceful duration in ticks, used by the inversion and genesis branches.
		int ticks = AbilityRuntime.ticks(ability.peacefulDurationSeconds());
		switch (ability.principle()) {
			case TRANSFER -> {
				// Brings the dropped items around the point you look at to your feet.
				Vec3 at = Targeting.lookPoint(owner, 16);
				List<ItemEntity> items = ctx.level().getEntitiesOfClass(ItemEntity.class,
						new AABB(at, at).inflate(ability.peacefulRadius()));
				if (items.isEmpty()) return "no_target";
				for (ItemEntity item : items) {
					ElementEffects.trail(ctx, item.position(), owner.position().add(0, 0.5, 0));
					item.teleportTo(owner.getX(), owner.getY() + 0.3, owner.getZ());
					// Clearing the pickup delay lets the owner collect the items immediately.
					item.setNoPickUpDelay();
				}
				return null;
			}
			// The bounce window uses the peaceful duration and is spent by onFall.
			case REFLECTION -> { return window(ctx, WindowKind.BOUNCE, ability.peacefulDurationSeconds(), false); }
			case DIVISION -> { return split(ctx); }
			case ESCALATION -> { return grow(ctx); }
			case MARK -> {
				MarkService.Mark latest = MarkService.latest(owner);
				// A waypoint more than 8 blocks away: show the way to it instead of placing a new one.
				if (latest != null && latest.kind() == MarkService.Kind.WAYPOINT && latest.position().distanceTo(owner.position()) > 8) {
					showWay(ctx, latest.position());
					return null;
				}
				// Sneak to plant it at your feet; otherwise it goes where you look, up to 8 blocks out.
				MarkService.place(owner, MarkService.Kind.WAYPOINT,
						owner.isShiftKeyDown() ? owner.position() : MarkService.placement(owner, 8),
						null, 24000, 0, null, ctx.palette());
				return null;
			}
			// Levitation is capped at 120 ticks, and slow falling runs 100 ticks longer so the
			// descent after levitation ends is slowed.
			case INVERSION -> { int up = Math.min(ticks, 120); owner.addEffect(new MobEffectInstance(MobEffects.LEVITATION, up, 0, false, true, true)); owner.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, up + 100, 0, false, true, true)); ElementEffects.spiral(ctx.level(), owner.position(), ctx.palette()); return null; }
			case ABSORPTION -> { return drink(ctx); }
			case GENESIS -> { return bridge(ctx, ticks); }
			default -> {
				return "invalid";
			}
		}
	}

	/** Breaks up to three blocks straight into the face you look at. */
	private static String split(AbilityContext ctx) {
		ServerPlayer owner = ctx.owner();
		// Needs a block face within 6 blocks. Breaking stops at air, unbreakable blocks (negative
		// hardness), hardness above 10, and any block with a block entity.
		BlockHitResult hit = Targeting.lookBlock(owner, 6);
		if (hit.getType() != HitResult.Type.BLOCK) return "no_target";
		Direction into = hit.getDirection().getOpposite();
		BlockPos pos = hit.getBlockPos();
		int broken = 0;
		for (int i = 0; i < 3; i++) { // at most 3 blocks in: the face plus two behind it
			BlockState state = ctx.level().getBlockState(pos);
			float hardness = state.getDestroySpeed(ctx.level(), pos);
			if (state.isAir() || hardness < 0 || hardness > 10 || ctx.level().getBlockEntity(pos) != null) break;
			// destroyBlock goes through the player's game mode, so the usual player break rules
			// decide the outcome. A false result stops the run at that block.
			if (!owner.gameMode.destroyBlock(pos)) break; // protected or refused: stop here
			SoulFx.cut(ctx.level(), Vec3.atCenterOf(pos).add(-0.5, 0.5, 0), Vec3.atCenterOf(pos).add(0.5, -0.5, 0), ctx.palette().glow(), ctx.palette().spark());
			broken++;
			pos = pos.relative(into);
		}
		// "protected" covers every case where the first block could not be broken, including one
		// that was too hard.
		return broken == 0 ? "protected" : null;
	}

	/** Gives the crops, saplings and stems around you extra random ticks, once a second for the duration. */
	private static String grow(AbilityContext ctx) {
		ServerPlayer owner = ctx.owner();
		double r = ctx.ability().peacefulRadius();
		List<BlockPos> plants = new ArrayList<>();
		BlockPos c = owner.blockPosition();
		// A cube ±r horizontally and ±2 vertically around the owner, with r truncated to an int.
		// immutable() is needed because betweenClosed reuses one mutable position object.
		for (BlockPos pos : BlockPos.betweenClosed(c.offset((int) -r, -2, (int) -r), c.offset((int) r, 2, (int) r))) {
			Block b = ctx.level().getBlockState(pos).getBlock();
			if (b instanceof CropBlock || b instanceof SaplingBlock || b instanceof StemBlock)
				plants.add(pos.immutable());
		}
		if (plants.isEmpty()) return "no_target";
		// One pulse per whole second of peaceful duration, at least one. Example: 3.5 seconds
		// gives pulses at 20, 40 and 60 ticks.
		int pulses = Math.max(1, (int) ctx.ability().peacefulDurationSeconds());
		for (int p = 1; p <= pulses; p++) {
			// Each pulse gives every plant that still grows one random tick.
			AbilityRuntime.schedule(ctx.level(), p * 20, () -> {
				for (BlockPos plantPos : plants) {
					BlockState state = ctx.level().getBlockState(plantPos);
					// The state is reread at each pulse, since a plant may have been harvested or
					// replaced since the cast.
					if (!(state.getBlock() instanceof BonemealableBlock)) continue;
					if (!state.isRandomlyTicking()) continue;
					state.randomTick(ctx.level(), plantPos, ctx.level().random);
					// Particles appear for roughly one plant in three per pulse.
					if (ctx.level().random.nextInt(3) == 0)
						SoulFx.one(ctx.level(), SoulFx.options(Element.SPROUT.color(), ctx.palette().glow(), 1.2f, SoulParticleOptions.LEAF, 16),
								Vec3.atCenterOf(plantPos), new Vec3(0, 0.04, 0));
				}
			});
		}
		return null;
	}

	/** Drinks water, lava and fire around the look point; water grants water breathing, lava fire resistance. */
	private static String drink(AbilityContext ctx) {
		ServerPlayer owner = ctx.owner();
		Vec3 at = Targeting.lookPoint(owner, 8);
		BlockPos center = BlockPos.containing(at);
		// The search half-size is half the peaceful radius rounded up, capped at 3. Example:
		// radius 5 gives 3, radius 3 gives 2, so the cube spans up to 7 blocks a side.
		int r = (int) Math.min(3, Math.ceil(ctx.ability().peacefulRadius() / 2));
		int water = 0, lava = 0, fire = 0;
		for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
			// Stops after 27 drained blocks in total.
			if (water + lava + fire >= 27) break;
			BlockState state = ctx.level().getBlockState(pos);
			boolean isWater = state.is(Blocks.WATER), isLava = state.is(Blocks.LAVA), isFire = state.getBlock() instanceof BaseFireBlock;
			if (!isWater && !isLava && !isFire) continue;
			if (!mayChange(owner, pos, state)) continue;
			// UPDATE_ALL notifies neighbors and clients, so surrounding liquid reacts to the
			// removal.
			ctx.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			if (isWater) water++;
			else if (isLava) lava++;
			else fire++;
		}
		if (water + lava + fire == 0) return "no_target";
		// Each effect lasts 200 ticks plus 20 per drained block of its kind. Example: 5 lava
		// blocks give 300 ticks of fire resistance.
		if (lava > 0) owner.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200 + lava * 20, 0, false, true, true));
		if (water > 0) owner.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 200 + water * 20, 0, false, true, true));
		ElementEffects.vortex(ctx, at, ctx.level().getGameTime());
		return null;
	}

	/** Lays a temporary bridge ahead, one block below the owner's feet. */
	private static String bridge(AbilityContext ctx, int ticks) {
		ServerPlayer owner = ctx.owner();
		Direction facing = owner.getDirection();
		boolean threshold = "threshold".equals(ctx.ability().resonance());
		// Example: the o05 deviation on a swarm soul turns 8 into 6, or 12 into 9.
		int length = threshold ? 12 : 8;
		// Deviation o05 on a swarm soul shortens the bridge by a quarter.
		if (DeviationEffects.has(owner, "o05") && ctx.spec().swarm())
			length = (int) (length * 0.75);
		// Starts under the owner's feet; the loop begins at 1, so the first block goes one ahead
		// of that position.
		BlockPos start = owner.blockPosition().below();
		BlockState block = buildBlock(ctx.ability());
		int placed = 0;
		for (int i = 1; i <= length; i++) {
			BlockPos pos = start.relative(facing, i);
			// Blocks last at least 100 ticks, whatever the peaceful duration.
			if (TempBlocks.place(owner, pos, block, Math.max(100, ticks)) == TempBlocks.Placement.PLACED) placed++;
		}
		if (placed == 0) return "no_place";
		// The beam spans the full intended length even when some placements failed.
		SoulFx.beam(ctx.level(), Vec3.atCenterOf(start.relative(facing)), Vec3.atCenterOf(start.relative(facing, length)).add(0, 0.6, 0), ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RUNE, 2.0);
		return null;
	}

	/** Draws a line of particles from the owner toward the waypoint, at most 32 blocks long. */
	private static void showWay(AbilityContext ctx, Vec3 to) {
		ServerPlayer owner = ctx.owner();
		Vec3 from = owner.position().add(0, 1, 0);
		Vec3 dir = to.subtract(from);
		// The line is capped at 32 blocks, with a particle every two blocks starting one block
		// out.
		double length = Math.min(32, dir.length());
		Vec3 unit = dir.normalize();
		for (int i = 1; i <= (int) length; i += 2)
			SoulFx.important(ctx.level(), SoulFx.options(ctx.palette().glow(), ctx.palette().spark(), 1.6f, SoulParticleOptions.RUNE, 40), from.add(unit.scale(i)), Vec3.ZERO);
	}

	// ===== ultimates =====

	static String ultimate(AbilityContext ctx) {
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		// CLOSE-range ultimates center on the bearer; every other range uses the aim point.
		Vec3 center = ability.range() == Range.CLOSE ? ctx.bearer().position() : AbilityRuntime.aimPoint(ctx);
		ElementEffects.ownerSound(owner, SoundEvents.BEACON_POWER_SELECT, 0.6f);
		// Gathered once with the ability's raw radius and target count, with no floors. The
		// reflection, escalation, inversion and absorption branches ignore this list.
		List<LivingEntity> all = Targeting.zone(owner, center, ability.radius(), ability.targets());
		switch (ability.principle()) {
			case TRANSFER -> {
				// Pulls everyone in range to a point in front of the owner.
				if (all.isEmpty()) return "no_target";
				// A point two blocks ahead of the owner along the flattened look direction.
				Vec3 point = owner.position().add(owner.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
				for (LivingEntity t : all) {
					ElementEffects.trail(ctx, t.position().add(0, 1, 0), point.add(0, 1, 0));
					t.teleportTo(point.x, point.y, point.z);
					AbilityService.hurt(ctx, t, (float) ability.damage());
					ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 2);
				}
				SoulFx.shockwave(ctx.level(), point, 0.5, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.STAR);
				return null;
			}
			case REFLECTION -> {
				// The ultimate reflection pairs its window with a reflecting zone centered on the
				// owner's position at cast, added only if the window opened.
				String problem = window(ctx, WindowKind.REFLECT, ability.durationSeconds(), true);
				if (problem == null)
					ZONES.add(new Zone(ctx, ZoneKind.REFLECT_ZONE, owner.position(), ability.radius(),
							ctx.level().getGameTime() + AbilityRuntime.ticks(ability.durationSeconds())));
				return problem;
			}
			case DIVISION -> {
				// Strips armor and absorption from everyone in range, then strikes.
				if (all.isEmpty()) return "no_target";
				for (LivingEntity t : all) {
					// The ultimate strips 6 armor instead of 4.
					sunder(t, AbilityRuntime.ticks(ability.durationSeconds()), 6.0);
					t.setAbsorptionAmount(0);
					AbilityService.hurt(ctx, t, (float) ability.damage());
					ElementEffects.onHit(ctx, t, ability.damage());
					ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
				}
				SoulFx.shockwave(ctx.level(), center, 0.7, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.SHARD);
				return null;
			}
			case ESCALATION -> { return window(ctx, WindowKind.ESCALATE, ability.durationSeconds(), true); }
			case MARK -> {
				if (all.isEmpty()) return "no_target";
				for (LivingEntity t : all) {
					// Each target gets a seal that resolves at strength 4 and a glow lasting the
					// full duration.
					MarkService.place(owner, MarkService.Kind.SEAL, null, t, AbilityRuntime.ticks(ability.durationSeconds()), 0,
							sealed -> { if (sealed != null && sealed.isAlive()) ElementEffects.onResolve(ctx, sealed, 4, ability.damage()); }, ctx.palette());
					t.addEffect(new MobEffectInstance(MobEffects.GLOWING, AbilityRuntime.ticks(ability.durationSeconds()), 0, false, false, false));
				}
				// Targets after the first three in the list also get a separate resolve scheduled
				// at the end of the duration, on top of their seal.
				for (int i = 3; i < all.size(); i++) {
					LivingEntity t = all.get(i);
					AbilityRuntime.schedule(ctx.level(), AbilityRuntime.ticks(ability.durationSeconds()), () -> { if (t.isAlive()) ElementEffects.onResolve(ctx, t, 4, ability.damage()); });
				}
				ElementEffects.zone(ctx, center, ability.radius());
				return null;
			}
			case INVERSION -> {
				// Levitation and the delayed damage are applied from tick() to each entity
				// entering the zone.
				ZONES.add(new Zone(ctx, ZoneKind.LEVITATE, center, ability.radius(),
						ctx.level().getGameTime() + AbilityRuntime.ticks(ability.durationSeconds())));
				SoulFx.dome(ctx.level(), center.add(0, 0.5, 0), ability.radius(), ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.WISP, 70);
				return null;
			}
			case ABSORPTION -> { return window(ctx, WindowKind.ABSORB, ability.durationSeconds(), true); }
			case GENESIS -> {
				// A ring of temporary blocks around the owner, three high.
				BlockState block = buildBlock(ability);
				BlockPos c = owner.blockPosition();
				// Places r × 8 columns evenly spaced by angle, each rounded onto a circle of
				// radius r. Example: radius 3 gives 24 angles. A radius below 1 gives no columns
				// and "no_place", though the hurt loop below still runs first.
				int r = (int) ability.radius();
				int placed = 0;
				for (int i = 0; i < r * 8; i++) {
					double ang = 2 * Math.PI * i / (r * 8);
					BlockPos col = c.offset((int) Math.round(Math.cos(ang) * r), 0, (int) Math.round(Math.sin(ang) * r));
					for (int h = 0; h < 3; h++)
						if (TempBlocks.place(owner, col.above(h), block, AbilityRuntime.ticks(ability.durationSeconds())) == TempBlocks.Placement.PLACED) placed++;
				}
				for (LivingEntity t : all) {
					AbilityService.hurt(ctx, t, (float) ability.damage());
					ElementEffects.slow(t, AbilityRuntime.ticks(ability.controlSeconds()), 1);
				}
				return placed == 0 ? "no_place" : null;
			}
			default -> { return "invalid"; }
		}
	}

	// ===== event hooks =====

	/** A blow landed: feeds escalation and inversion windows, remembers attackers, and marks pull targets in headwind zones. */
	static void onDamagePost(LivingEntity victim, DamageSource source, float amount) {
		// Returns early while AbilityService reports it is applying damage, and for zero or
		// negative amounts.
		if (AbilityService.isApplying() || amount <= 0) return;
		Entity attacker = source.getEntity();
		// The owner's own hits feed their window.
		if (attacker instanceof ServerPlayer owner && Targeting.harmable(owner, victim)) {
			Window w = WINDOWS.get(owner.getUUID());
			if (w != null) {
				if (w.kind == WindowKind.ESCALATE) escalate(w, victim);
				else if (w.kind == WindowKind.INVERT) {
					// The victim is pulled toward the owner on its next knockback.
					PULL.put(victim.getUUID(), w.ctx);
					// Bonus damage at most once every 10 ticks per victim.
					long now = w.ctx.level().getGameTime();
					// The last bonus time defaults to -100, so the first hit on a victim always
					// qualifies. After a bonus at tick 200, the next comes no sooner than tick
					// 210.
					if (now - w.lastBonus.getOrDefault(victim.getUUID(), -100L) >= 10) {
						w.lastBonus.put(victim.getUUID(), now);
						AbilityService.hurt(w.ctx, victim, (float) w.ctx.ability().damage());
						ElementEffects.onHit(w.ctx, victim, w.ctx.ability().damage());
						if (w.ctx.ability().controlSeconds() > 0)
							ElementEffects.slow(victim, AbilityRuntime.ticks(w.ctx.ability().controlSeconds()), 1);
					}
				}
			}
		}
		// Remember who last struck a bearer, for impulse reflection.
		for (Window w : WINDOWS.values())
			if (w.ctx.bearer() == victim && attacker instanceof LivingEntity la && la != victim) w.lastAttacker = la;
		// Headwind: anyone struck inside a reversing zone is pulled toward its owner.
		if (attacker instanceof LivingEntity la)
			for (Zone z : ZONES)
				if (z.kind == ZoneKind.REVERSE_PROJECTILES && "headwind".equals(z.ctx.ability().resonance())
						&& victim.position().distanceTo(z.center) <= z.radius && la != z.ctx.owner())
					PULL.put(victim.getUUID(), z.ctx);
	}

	private static void escalate(Window w, LivingEntity victim) {
		AbilityContext ctx = w.ctx;
		AbilitySpec ability = ctx.ability();
		ServerPlayer owner = ctx.owner();
		switch (ability.object()) {
			case STATE -> {
				// Shared stacks: each landed blow hits harder; a full stack grants strength and resets.
				w.stacks = Math.min(MAX_STACKS, w.stacks + 1);
				AbilityService.hurt(ctx, victim, (float) (ability.damage() * w.stacks / MAX_STACKS));
				ElementEffects.hit(ctx, ElementEffects.center(victim), 4 + w.stacks * 2);
				if (w.stacks >= MAX_STACKS && !w.ultimate) {
					owner.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, false, true, true));
					w.stacks = 0;
				}
			}
			case IMPULSE -> {
				// Each hit speeds the owner and pushes the victim further.
				w.stacks = Math.min(MAX_STACKS, w.stacks + 1);
				// The speed amplifier is stacks / 2, capped at 2: one stack gives 0, two or three
				// give 1, four or five give 2. The push grows by 0.2 per stack, up to 1.0.
				owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, Math.min(2, w.stacks / 2), false, true, true));
				Vec3 push = victim.position().subtract(owner.position()).normalize().scale(0.2 * w.stacks);
				victim.push(push.x, 0.1, push.z);
				victim.hurtMarked = true;
				if (ability.controlSeconds() > 0)
					ElementEffects.slow(victim, AbilityRuntime.ticks(ability.controlSeconds()), 0);
				if (w.stacks >= MAX_STACKS) {
					// A full stack lands a double-damage strike.
					w.stacks = w.ultimate ? MAX_STACKS : 0;
					AbilityService.hurt(ctx, victim, (float) ability.damage() * 2f);
					ElementEffects.trail(ctx, owner.position().add(0, 1, 0), ElementEffects.center(victim));
				}
			}
			default -> {
				// Per-target stacks; a full stack resolves on the target.
				int stacks = Math.min(MAX_STACKS, (w.ultimate ? MAX_STACKS - 1 : w.targetStacks.getOrDefault(victim.getUUID(), 0)) + 1);
				w.targetStacks.put(victim.getUUID(), stacks);
				AbilityService.hurt(ctx, victim, (float) (ability.damage() * stacks / MAX_STACKS));
				ElementEffects.hit(ctx, ElementEffects.center(victim), 4 + stacks * 2);
				if (stacks >= MAX_STACKS) {
					w.targetStacks.remove(victim.getUUID());
					ElementEffects.onResolve(ctx, victim, stacks, ability.damage());
					if (w.ultimate)
						// The ultimate spreads a weaker resolution to those nearby.
						for (LivingEntity near : Targeting.zone(owner, victim.position(), 2.5, 4,
								e -> e != victim && Targeting.harmable(owner, e)))
							ElementEffects.onResolve(ctx, near, 2, ability.damage() * 0.5);
				}
			}
		}
	}

	/** Incoming damage: absorption windows store part of it, reflection windows answer it. Returns what remains. */
	static float onIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
		// Scans windows whose bearer is the damaged entity. The first ABSORB window found returns
		// at once, so later windows for that bearer are not reached.
		for (Window w : WINDOWS.values()) {
			if (w.ctx.bearer() != entity) continue;
			if (w.kind == WindowKind.ABSORB) {
				// The ultimate takes 80%, elemental damage 50%, anything else 35%.
				double share = w.ultimate ? 0.8 : elementDamage(source) ? ELEMENT_ABSORB : 0.35;
				float absorbed = (float) (amount * share);
				w.stored += absorbed;
				ElementEffects.hit(w.ctx, entity.position().add(0, 1, 0), 4);
				return amount - absorbed;
			}
			if (w.kind == WindowKind.REFLECT && w.ctx.ability().object() != ObjectKind.PROJECTILE
					&& source.getEntity() instanceof LivingEntity attacker
					&& attacker != entity && Targeting.harmable(w.ctx.owner(), attacker)) {
				// Returns a share of the hit capped at the ability's damage. Example: a 20-damage
				// hit with ability damage 6 returns min(6, 7) = 6. The strike waits one tick, so
				// it lands outside the damage event being handled, and the bearer still takes the
				// full amount.
				float back = (float) Math.min(w.ctx.ability().damage(), amount * (w.ultimate ? 0.5 : 0.35));
				AbilityRuntime.schedule(w.ctx.level(), 1, () -> {
					AbilityService.hurt(w.ctx, attacker, back);
					ElementEffects.pulse(w.ctx, ElementEffects.center(entity), ElementEffects.center(attacker));
				});
			}
		}
		return amount;
	}

	/** Whether the damage is elemental: fire, freezing, lightning, explosion, or a type witches resist. */
	private static boolean elementDamage(DamageSource source) {
		// Matches any of five vanilla damage type tags.
		return source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FREEZING)
				|| source.is(DamageTypeTags.IS_LIGHTNING) || source.is(DamageTypeTags.IS_EXPLOSION)
				|| source.is(DamageTypeTags.WITCH_RESISTANT_TO);
	}

	/** A harmful effect on a bearer: absorption windows eat it, state reflection sends it back. True if handled. */
	public static boolean onEffectApplicable(LivingEntity entity, MobEffectInstance effect, Entity source) {
		// Only harmful effects are considered, and none while AbilityService is applying.
		if (effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL || AbilityService.isApplying()) return false;
		for (Window w : WINDOWS.values()) {
			if (w.ctx.bearer() != entity) continue;
			// An absorption window adds a flat 2 to stored for every harmful effect it eats,
			// regardless of the effect's strength or duration.
			if (w.kind == WindowKind.ABSORB) { w.stored += 2; return true; }
			if (w.kind == WindowKind.REFLECT && w.ctx.ability().object() == ObjectKind.STATE) {
				// Back to the source if it can be harmed, otherwise to the nearest harmable entity.
				LivingEntity back = source instanceof LivingEntity l && l != entity && Targeting.harmable(w.ctx.owner(), l) ? l
						: Targeting.zone(w.ctx.owner(), entity.position(), 6, 1).stream().findFirst().orElse(null);
				if (back != null) {
					// The reflected copy keeps the amplifier but lasts at most 200 ticks; it is
					// applied a tick later.
					MobEffectInstance copy = new MobEffectInstance(effect.getEffect(), Math.min(200, effect.getDuration()), effect.getAmplifier());
					AbilityRuntime.schedule(w.ctx.level(), 1, () -> back.addEffect(copy));
					ElementEffects.pulse(w.ctx, ElementEffects.center(entity), ElementEffects.center(back));
				}
				// The effect counts as handled even when no one was found to receive it.
				return true;
			}
		}
		return false;
	}

	/** Knockback: pull targets are hauled toward the owner; impulse reflection throws the last attacker back. */
	static boolean onKnockback(LivingEntity entity, float strength) {
		// The pull entry is removed on use, so each queued pull applies to one knockback only.
		AbilityContext pull = PULL.remove(entity.getUUID());
		if (pull != null) {
			Vec3 to = pull.owner().position().subtract(entity.position()).multiply(1, 0, 1);
			if (to.lengthSqr() > 1e-4) {
				// Horizontal pull toward the owner of max(0.4, strength) × 1.2. Example: strength
				// 0.4 gives 0.48. Half the existing horizontal motion is kept, and 0.15 is added
				// upward.
				Vec3 d = to.normalize().scale(Math.max(0.4, strength) * 1.2);
				entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.5, 1, 0.5).add(d.x, 0.15, d.z));
				entity.hurtMarked = true;
			}
			// Reports handled even when the entity stands on top of the owner and no pull is
			// applied.
			return true;
		}
		for (Window w : WINDOWS.values()) {
			// Only an impulse-object reflection window whose bearer took the knockback qualifies.
			if (w.kind != WindowKind.REFLECT || w.ctx.ability().object() != ObjectKind.IMPULSE || w.ctx.bearer() != entity) continue;
			LivingEntity attacker = w.lastAttacker;
			if (attacker != null && attacker.isAlive() && Targeting.harmable(w.ctx.owner(), attacker)) {
				Vec3 away = attacker.position().subtract(entity.position()).multiply(1, 0, 1);
				away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
				attacker.push(away.x * (0.6 + strength), 0.35, away.z * (0.6 + strength));
				attacker.hurtMarked = true;
				AbilityService.hurt(w.ctx, attacker, (float) w.ctx.ability().damage());
				ElementEffects.onHit(w.ctx, attacker, w.ctx.ability().damage());
				if (w.ctx.ability().controlSeconds() > 0)
					ElementEffects.slow(attacker, AbilityRuntime.ticks(w.ctx.ability().controlSeconds()), 1);
			}
			// The first matching window ends the search and reports handled even with no live,
			// harmable attacker to throw.
			return true;
		}
		return false;
	}

	/** Bounce window: a fall of two blocks or more costs nothing and bounces the entity up; -1 leaves the fall alone. */
	static float onFall(LivingEntity entity, float distance) {
		Window w = WINDOWS.get(entity.getUUID());
		// A fall under two blocks leaves the window open, so it waits for a bigger fall. A
		// qualifying fall removes it, so each window bounces once.
		if (w != null && w.kind == WindowKind.BOUNCE && distance >= 2) {
			WINDOWS.remove(entity.getUUID());
			// Example: a 4-block fall bounces at 0.35 + 0.4 = 0.75, a 25-block fall at 1.35, and
			// anything above about 28 blocks is capped at 1.4.
			double up = Math.min(1.4, 0.35 + Math.sqrt(distance) * 0.2);
			// Applied next tick, after the landing.
			AbilityRuntime.schedule(w.ctx.level(), 1, () -> {
				entity.setDeltaMovement(entity.getDeltaMovement().x, up, entity.getDeltaMovement().z);
				entity.hurtMarked = true;
			});
			SoulFx.shockwave(w.ctx.level(), entity.position(), 0.3, w.ctx.palette().glow(), w.ctx.palette().spark(), SoulParticleOptions.RING);
			return 0; // no fall damage
		}
		return -1;
	}

	/** Projectile impacts: turned shots strike with the cast's damage, reflection windows send shots back. */
	static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
		// The cast's damage lands on top of the projectile's own. Entries for turned shots that
		// hit blocks or unharmable entities stay until tick() clears the map past 64.
		AbilityContext turned = TURNED.get(projectile.getUUID());
		if (turned != null && hit instanceof EntityHitResult eh && eh.getEntity() instanceof LivingEntity target
				&& Targeting.harmable(turned.owner(), target)) {
			TURNED.remove(projectile.getUUID());
			AbilityService.hurt(turned, target, (float) turned.ability().damage());
			ElementEffects.onHit(turned, target, turned.ability().damage());
			return false; // the turn is spent; the impact goes on
		}
		if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity victim) {
			for (Window w : WINDOWS.values()) {
				// Only reflection windows with a projectile object, or any ultimate reflection,
				// turn shots aimed at their bearer, and never the owner's own shots.
				if (w.kind != WindowKind.REFLECT || (w.ctx.ability().object() != ObjectKind.PROJECTILE && !w.ultimate)
						|| w.ctx.bearer() != victim || projectile.getOwner() == w.ctx.owner()) continue;
				reflect(w.ctx, projectile);
				return true;
			}
		}
		return false;
	}

	private static void reflect(AbilityContext ctx, Projectile projectile) {
		Entity shooter = projectile.getOwner();
		Vec3 velocity = projectile.getDeltaMovement();
		// The speed is floored at 0.8 and raised by 10%. Example: 0.5 becomes 0.88, and 2.0
		// becomes 2.2.
		double speed = Math.max(0.8, velocity.length()) * 1.1;
		// With the bottomless mirror, the shot leaves from the owner's latest mark toward the
		// shooter's upper body. Without a mark or a shooter it simply reverses.
		if ("bottomless_mirror".equals(ctx.ability().resonance())) {
			MarkService.Mark mark = MarkService.latest(ctx.owner());
			if (mark != null && shooter != null) {
				// The shot is sent out from the mark toward the shooter.
				Vec3 out = mark.position().add(0, 1.2, 0);
				projectile.teleportTo(out.x, out.y, out.z);
				velocity = shooter.position().add(0, shooter.getBbHeight() * 0.6, 0).subtract(out).normalize().scale(speed);
				SoulFx.burst(ctx.level(), out, Element.VOID.color(), ctx.palette().glow(), SoulParticleOptions.RING, 10, 0.15);
			} else {
				// A plain reversal scales the current velocity by -1.1 without the 0.8 floor, so a
				// 0.5 shot returns at 0.55.
				velocity = velocity.scale(-1.1);
			}
		} else if (shooter != null) {
			velocity = shooter.position().add(0, shooter.getBbHeight() * 0.6, 0)
					.subtract(projectile.position()).normalize().scale(speed);
		} else {
			velocity = velocity.scale(-1.1); // no shooter to track: return the way it came
		}
		projectile.setOwner(ctx.owner()); // the reflected shot now belongs to the owner
		projectile.setDeltaMovement(velocity);
		projectile.hurtMarked = true;
		// The TURNED entry gives this shot the cast's damage on its next harmable hit. Its new
		// owner keeps zones and redirect windows from turning it again.
		TURNED.put(projectile.getUUID(), ctx);
		SoulFx.ring(ctx.level(), projectile.position(), 0.6, ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RING, false);
	}

	/** Vibrations feed sound marks, element effects, and the sound-holding and sound-repeating windows. */
	public static void onVibration(ServerLevel level, Vec3 at, Entity cause) {
		// Marks and element effects hear every vibration, even those with no living source.
		// Windows react only to living, harmable sources other than the owner, within max(3,
		// radius + 2) of the bearer and in the window's level.
		LivingEntity source = cause instanceof LivingEntity l ? l : null;
		MarkService.onVibration(level, at, source);
		ElementEffects.onVibration(level, at, source);
		for (Window w : WINDOWS.values()) {
			if (w.ctx.level() != level || source == null || source == w.ctx.owner()) continue;
			double r = Math.max(3, w.ctx.ability().radius() + 2);
			if (at.distanceTo(w.ctx.bearer().position()) > r || !Targeting.harmable(w.ctx.owner(), source)) continue;
			// Held sound stops charging at MAX_SOUNDS; further vibrations are ignored for that
			// window.
			if (w.kind == WindowKind.HOLD_SOUND && w.stored < MAX_SOUNDS) {
				w.stored += 1;
				SoulFx.one(level, SoulFx.options(Element.ECHO.color(), w.ctx.palette().glow(), 1.6f, SoulParticleOptions.NOTE, 14),
						at.add(0, 1, 0), w.ctx.bearer().position().add(0, 1, 0).subtract(at).scale(0.08));
			} else if (w.kind == WindowKind.REPEAT_SOUND && w.sounds.size() < Math.max(3, w.ctx.ability().targets() * 2)) {
				w.sounds.add(new Recorded(source, at));
				boolean stone = "remembering_stone".equals(w.ctx.ability().resonance());
				// Replays come 30 ticks later, or 40 with the remembering stone resonance, even if
				// the window has closed by then.
				AbilityRuntime.schedule(level, stone ? 40 : 30, () -> replay(w.ctx, source, at, stone));
			}
		}
	}

	private static void replay(AbilityContext ctx, LivingEntity source, Vec3 at, boolean stone) {
		// A replay is skipped if the source died or moved more than 4 blocks from where the sound
		// was made.
		if (!source.isAlive() || source.position().distanceTo(at) > 4) return;
		double damage = ctx.ability().damage() * (stone ? 1.5 : 1.0);
		// The stone resonance deals 1.5 times damage as a sonic boom credited to the owner and
		// adds 60 ticks of glowing.
		if (stone) {
			AbilityService.hurtWith(ctx, source, (float) damage, ctx.level().damageSources().sonicBoom(ctx.owner()));
			source.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
		} else {
			AbilityService.hurt(ctx, source, (float) damage);
		}
		ElementEffects.onTransfer(ctx, source);
		ElementEffects.echo(ctx, source.position());
	}

	// ===== per-tick upkeep =====

	static void tick() {
		// Expired windows are removed from the map first and closed after the loop. The release
		// damage therefore runs outside the iteration, and the hooks it triggers no longer see the
		// closed window.
		Iterator<Map.Entry<UUID, Window>> windows = WINDOWS.entrySet().iterator();
		List<Window> closed = new ArrayList<>();
		while (windows.hasNext()) {
			Window w = windows.next().getValue();
			long now = w.ctx.level().getGameTime();
			// A window also closes when its owner entity has been removed from the world.
			if (w.ctx.owner().isRemoved() || now >= w.end) {
				windows.remove();
				closed.add(w);
				continue;
			}
			// Redirection runs every tick; the visuals below run only every 6th game tick.
			if (w.kind == WindowKind.REDIRECT) redirect(w);
			if (now % 6 == 0) {
				Vec3 at = w.ctx.bearer().position();
				switch (w.kind) {
					case REFLECT -> SoulFx.ring(w.ctx.level(), at.add(0, 1, 0), 1, w.ctx.palette().glow(), w.ctx.palette().spark(), SoulParticleOptions.RING, false);
					case ESCALATE -> {
						// Shows the shared count plus the highest per-target count, drawn as at
						// most MAX_STACKS orbiting stars.
						int stacks = w.stacks + w.targetStacks.values().stream().mapToInt(Integer::intValue).max().orElse(0);
						for (int i = 0; i < Math.min(MAX_STACKS, stacks); i++) {
							double ang = now * 0.2 + i * 2 * Math.PI / MAX_STACKS;
							SoulFx.one(w.ctx.level(), SoulFx.options(w.ctx.palette().spark(), w.ctx.palette().glow(), 1.4f, SoulParticleOptions.STAR, 8),
									at.add(Math.cos(ang) * 0.7, 2.1, Math.sin(ang) * 0.7), Vec3.ZERO);
						}
					}
					case ABSORB, HOLD_SOUND -> ElementEffects.vortex(w.ctx, at, now);
					default -> {}
				}
			}
		}
		for (Window w : closed) close(w);

		Iterator<Zone> zones = ZONES.iterator();
		while (zones.hasNext()) {
			Zone z = zones.next();
			ServerLevel level = z.ctx.level();
			long now = level.getGameTime();
			// A consuming zone that swallowed anything releases shards as it closes, even when it
			// closes because the owner was removed.
			if (now >= z.end || z.ctx.owner().isRemoved()) {
				zones.remove();
				if (z.kind == ZoneKind.CONSUME_PROJECTILES && z.consumed > 0) releaseShards(z);
				continue;
			}
			// The zone outline is redrawn every 10 ticks.
			if (now % 10 == 0) ElementEffects.zone(z.ctx, z.center, z.radius);
			switch (z.kind) {
				case REVERSE_PROJECTILES, REFLECT_ZONE -> {
					// A box query followed by a true distance check keeps the area spherical.
					// touched makes each projectile turn once, and reflect then sets the zone's
					// owner as its owner, which the filter excludes.
					for (Projectile p : level.getEntitiesOfClass(Projectile.class, new AABB(z.center, z.center).inflate(z.radius),
							c -> c.getOwner() != z.ctx.owner() && c.position().distanceTo(z.center) <= z.radius)) {
						if (!z.touched.add(p.getUUID())) continue;
						reflect(z.ctx, p);
					}
				}
				case CONSUME_PROJECTILES -> {
					// Every foreign projectile inside is discarded on the tick it is found and
					// counted for the release.
					for (Projectile p : level.getEntitiesOfClass(Projectile.class, new AABB(z.center, z.center).inflate(z.radius),
							c -> c.getOwner() != z.ctx.owner() && c.position().distanceTo(z.center) <= z.radius)) {
						ElementEffects.hit(z.ctx, p.position(), 6);
						p.discard();
						z.consumed++;
					}
				}
				case FIELD -> {
					// Once every 20 ticks the field deals 40% of the damage, at least 0.5.
					// Example: damage 5 gives 2 per pulse. Element on-hit effects apply only on
					// every other pulse.
					if (now % 20 == 0) {
						AbilitySpec ability = z.ctx.ability();
						for (LivingEntity t : Targeting.zone(z.ctx.owner(), z.center, z.radius, Math.max(2, ability.targets() + 2))) {
							AbilityService.hurt(z.ctx, t, (float) Math.max(0.5, ability.damage() * 0.4));
							if ((now / 20) % 2 == 0) ElementEffects.onHit(z.ctx, t, ability.damage() * 0.4);
						}
						SoulFx.Style s = SoulFx.style(ability.element(), z.ctx.palette());
						SoulFx.dome(level, z.center.add(0, 0.3, 0), z.radius, s.color(), z.ctx.palette().glow(), s.variant(), 24);
					}
				}
				case LEVITATE -> {
					// Each entity is caught once. It levitates at amplifier 1 for the zone's
					// remaining ticks and is hurt when that time runs out, so late arrivals float
					// for less time.
					for (LivingEntity t : Targeting.zone(z.ctx.owner(), z.center, z.radius, z.ctx.ability().targets())) {
						if (!z.touched.add(t.getUUID())) continue;
						t.addEffect(new MobEffectInstance(MobEffects.LEVITATION, (int) (z.end - now), 1, false, true, true));
						AbilityRuntime.schedule(level, (int) (z.end - now), () -> {
							if (t.isAlive()) AbilityService.hurt(z.ctx, t, (float) z.ctx.ability().damage());
						});
					}
				}
			}
		}
		if (!SUNDERS.isEmpty())
			SUNDERS.removeIf(entry -> {
				if (entry.target.isAlive() && entry.target.level().getGameTime() < entry.end) return false;
				AttributeInstance a = entry.target.getAttribute(Attributes.ARMOR);
				if (a != null) a.removeModifier(SUNDER);
				return true;
			});
		// Keep the turned-projectile map bounded.
		if (TURNED.size() > 64) TURNED.clear();
	}

	/** Re-aims foreign projectiles near the bearer at the owner's ray target, or where the owner looks. */
	private static void redirect(Window w) {
		AbilityContext ctx = w.ctx;
		Vec3 c = ctx.bearer().position();
		double r = Math.max(1.5, ctx.ability().radius());
		// Skips the owner's own shots and already turned ones, so each projectile is redirected
		// once.
		for (Projectile p : ctx.level().getEntitiesOfClass(Projectile.class, new AABB(c, c).inflate(r),
				x -> x.getOwner() != ctx.owner() && !TURNED.containsKey(x.getUUID()))) {
			// The target is looked up per projectile along the owner's view out to 32 blocks,
			// falling back to the look point.
			LivingEntity target = Targeting.ray(ctx.owner(), 32);
			Vec3 to = target != null ? ElementEffects.center(target) : Targeting.lookPoint(ctx.owner(), 32);
			// The speed is floored at 1.0, and the shot is aimed straight at the target's center
			// or the look point.
			double speed = Math.max(1.0, p.getDeltaMovement().length());
			p.setOwner(ctx.owner());
			p.setDeltaMovement(to.subtract(p.position()).normalize().scale(speed));
			p.hurtMarked = true;
			TURNED.put(p.getUUID(), ctx);
			ElementEffects.trail(ctx, p.position(), p.position().add(p.getDeltaMovement().scale(3)));
		}
	}

	/** A window has closed: absorption and held sound release what they stored. */
	private static void close(Window w) {
		AbilityContext ctx = w.ctx;
		AbilitySpec ability = ctx.ability();
		LivingEntity bearer = ctx.bearer();
		// Nothing is released when the owner is not alive at close.
		if (!ctx.owner().isAlive()) return;
		switch (w.kind) {
			case ABSORB -> {
				if (w.stored <= 0) return;
				// The absorption release reaches the ability radius for the ultimate, or 3 blocks
				// otherwise. Damage is the stored total clamped between 1 and the ability's
				// damage, with strength stored / 2 capped at 10. Example: stored 7 with damage 5
				// hits for 5 at strength 3.
				double r = w.ultimate ? ability.radius() : 3;
				double damage = Math.min(ability.damage(), Math.max(1, w.stored));
				for (LivingEntity t : Targeting.zone(ctx.owner(), bearer.position(), r, Math.max(2, ability.targets() + 2)))
					ElementEffects.onResolve(ctx, t, (int) Math.min(MAX_STACKS * 2, w.stored / 2), damage);
				ElementEffects.shatter(ctx, bearer.position().add(0, 1, 0), 24);
			}
			case HOLD_SOUND -> {
				if (w.stored <= 0) return;
				// Damage grows with the stored sounds, capped at one and a half times the ability's.
				double damage = Math.min(ability.damage() * 1.5, ability.damage() * (0.5 + 0.15 * w.stored));
				for (LivingEntity t : Targeting.zone(ctx.owner(), bearer.position(), Math.max(2, ability.radius() + 1), Math.max(2, ability.targets() + 2))) {
					AbilityService.hurtWith(ctx, t, (float) damage, ctx.level().damageSources().sonicBoom(ctx.owner()));
					// The cast applies to stored before the division, so stored 5 resolves at
					// strength 2 with no added damage.
					ElementEffects.onResolve(ctx, t, (int) w.stored / 2, 0);
				}
				SoulFx.shockwave(ctx.level(), bearer.position().add(0, 0.6, 0), 0.6, Element.ECHO.color(), ctx.palette().glow(), SoulParticleOptions.NOTE);
			}
			default -> {}
		}
	}

	/** A consuming zone has closed: the swallowed projectiles strike back as shards. */
	private static void releaseShards(Zone z) {
		AbilitySpec ability = z.ctx.ability();
		// One swallowed projectile releases the ability's damage, and two or more release double.
		// Every target takes the full total, within max(6, twice the zone radius).
		double total = Math.min(ability.damage() * 2, ability.damage() * z.consumed);
		for (LivingEntity t : Targeting.zone(z.ctx.owner(), z.center, Math.max(6, z.radius * 2), Math.max(1, ability.targets()))) {
			ElementEffects.trail(z.ctx, z.center.add(0, 1, 0), ElementEffects.center(t));
			AbilityService.hurt(z.ctx, t, (float) total);
			ElementEffects.onHit(z.ctx, t, total);
		}
	}

	// ===== state management =====

	/** Whether a player currently holds a window open. */
	public static boolean windowOpen(ServerPlayer owner) {
		// True for a window of any kind, including a peaceful bounce window.
		return WINDOWS.containsKey(owner.getUUID());
	}

	/** Drops all state held for an owner who is gone. */
	static void onOwnerGone(UUID owner) {
		// Turned projectiles and sundered armor are left alone here; tick() trims TURNED and
		// restores armor when each sunder ends.
		WINDOWS.remove(owner);
		ZONES.removeIf(z -> z.ctx.owner().getUUID().equals(owner));
		CURRENT_FREE.remove(owner);
		FREE_COOLDOWN.remove(owner);
		GARDEN.remove(owner);
		PULL.values().removeIf(c -> c.owner().getUUID().equals(owner));
	}

	/**
	 * Armor modifiers are removed before the list is cleared, since nothing else would remove them
	 * afterwards.
	 */
	static void clearAll() {
		WINDOWS.clear();
		ZONES.clear();
		TURNED.clear();
		PULL.clear();
		CURRENT_FREE.clear();
		FREE_COOLDOWN.clear();
		GARDEN.clear();
		for (Sunder s : SUNDERS) {
			AttributeInstance a = s.target.getAttribute(Attributes.ARMOR);
			if (a != null) a.removeModifier(SUNDER);
		}
		SUNDERS.clear();
	}
}
