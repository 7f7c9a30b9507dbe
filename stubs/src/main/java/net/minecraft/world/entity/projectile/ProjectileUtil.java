// Stand-in for Minecraft's ProjectileUtil (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in {@code box} whose box the segment from {@code start} to {@code end} crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bb = entity.getBoundingBox().inflate(0.3);
            Vec3 hit;
            if (contains(bb, start)) {
                hit = start;
            } else {
                hit = clip(bb, start, end);
                if (hit == null) continue;
            }
            double d = start.distanceToSqr(hit);
            // The game also puts an entity sharing the shooter's root vehicle behind others; no
            // such check is made here.
            if (d < best || best == 0.0) {
                best = d;
                found = entity;
                foundAt = hit;
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    private static boolean contains(AABB bb, Vec3 p) {
        return p.x >= bb.minX && p.x < bb.maxX && p.y >= bb.minY && p.y < bb.maxY && p.z >= bb.minZ && p.z < bb.maxZ;
    }

    /** Slab test: where the segment enters the box, or null. */
    private static Vec3 clip(AABB bb, Vec3 from, Vec3 to) {
        double[] lo = {bb.minX, bb.minY, bb.minZ}, hi = {bb.maxX, bb.maxY, bb.maxZ};
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
            } else {
                double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return null;
            }
        }
        return new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin);
    }
}
