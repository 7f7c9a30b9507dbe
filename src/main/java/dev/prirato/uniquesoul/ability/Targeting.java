/*
 * Decides which entities an ability may hurt and finds them, either along the owner's look ray or
 * inside a sphere. harmable is the default gate, and callers may pass their own filter instead.
 * The ray methods clip against blocks first, so entity hits stop at the first wall. zone returns
 * living entities nearest first, capped at a count.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Targeting rules shared by abilities: never the owner, the owner's pets, marker armor
 * stands, spectators, creative-mode players, allied players, or any player when PvP is off.
 */
public final class Targeting {

	private Targeting() {
	}

	public static boolean harmable(ServerPlayer owner, Entity entity) {
		// Non-living entities, dead entities, the owner itself and spectators are rejected before
		// any other check.
		if (!(entity instanceof LivingEntity living) || !living.isAlive() || entity == owner || entity.isSpectator()) {
			return false;
		}
		if (entity instanceof ArmorStand stand && stand.isMarker()) {
			return false;
		}
		// A pet whose owner UUID is null stays harmable, because equals(null) returns false.
		if (entity instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) {
			return false;
		}
		if (entity instanceof Player other) {
			// Server players report creative from their server-side game mode, and other players
			// use isCreative.
			boolean creative = other instanceof ServerPlayer sp
				? sp.gameMode.isCreative()
				: other.isCreative();
			// All four conditions must hold, so a player is spared when PvP is enabled but the two
			// are allied.
			return owner.server.isPvpAllowed() && owner.canHarmPlayer(other) && !creative && !ConsentService.allied(owner, other);
		}
		return true;
	}

	/** First raycast-valid creature in front of the owner, else null (block hit shortens the ray). */
	public static LivingEntity ray(ServerPlayer owner, double reach) {
		return ray(owner, reach, e -> harmable(owner, e));
	}

	public static LivingEntity ray(ServerPlayer owner, double reach, Predicate<Entity> filter) {
		Vec3 eye = owner.getEyePosition();
		Vec3 end = eye.add(owner.getLookAngle().scale(reach));
		BlockHitResult block = owner.level().clip(new ClipContext(
			eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		// Takes the full reach on a miss and otherwise the block's distance; with reach 10 and a
		// wall at 4, entities are sought only within 4 blocks.
		double limit = block.getType() == HitResult.Type.MISS ? reach : block.getLocation().distanceTo(eye);
		Vec3 clipped = eye.add(owner.getLookAngle().scale(limit));
		// Covers the swept path plus a one-block margin, so entities whose boxes only graze the
		// ray are still candidates.
		AABB box = owner.getBoundingBox().expandTowards(owner.getLookAngle().scale(limit)).inflate(1.0);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(
			owner, eye, clipped, box, e -> !(e instanceof EmbodimentEntity) && e.isPickable() && filter.test(e), limit * limit);
		// A custom filter may accept a non-living entity, and that hit yields null here.
		return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
	}

	/** Where the owner's look-vector lands: entity position, block hit point, or the ray's end. */
	public static Vec3 lookPoint(ServerPlayer owner, double reach) {
		Vec3 eye = owner.getEyePosition();
		Vec3 end = eye.add(owner.getLookAngle().scale(reach));
		BlockHitResult block = owner.level().clip(new ClipContext(
			eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		LivingEntity entity = ray(owner, reach);
		// On a miss the clip's location is the ray end, so any entity found within reach wins.
		if (entity != null && entity.distanceTo(owner) < block.getLocation().distanceTo(eye)) {
			return entity.position();
		}
		return block.getType() == HitResult.Type.MISS ? end : block.getLocation();
	}

	/** The block the owner is looking at, if any. */
	public static BlockHitResult lookBlock(ServerPlayer owner, double reach) {
		Vec3 eye = owner.getEyePosition();
		Vec3 end = eye.add(owner.getLookAngle().scale(reach));
		// OUTLINE shapes also catch blocks without collision, which the COLLIDER clips in ray
		// ignore.
		return owner.level().clip(new ClipContext(
			eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner));
	}

	public static List<LivingEntity> zone(ServerPlayer owner, Vec3 center, double radius, int limit) {
		return zone(owner, center, radius, limit, e -> harmable(owner, e));
	}

	public static List<LivingEntity> zone(ServerPlayer owner, Vec3 center, double radius,
		int limit, Predicate<Entity> filter) {
		// The cube is a coarse prefilter, and the distance test below trims it to a true sphere.
		AABB box = new AABB(center, center).inflate(radius);
		// Sorted by squared distance, nearest first, then cut to limit, so a limit of 0 gives an
		// empty list.
		return owner.level().getEntitiesOfClass(LivingEntity.class, box,
			e -> e.position().distanceTo(center) <= radius && filter.test(e))
			.stream()
			.sorted(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)))
			.limit(limit)
			.toList();
	}
}
