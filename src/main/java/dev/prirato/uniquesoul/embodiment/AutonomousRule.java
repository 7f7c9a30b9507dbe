/*
 * Chooses, on each call to tick, at most one target for a self-directed creature according to its
 * manner, and hands it to AbilityService.useAuto for the owner. Guarding parks the creature beside
 * a ward and picks a mob aiming at that ward; swarming hovers over the owner's latest marked
 * creature; every other manner strikes near its station or itself. The station set here persists
 * on the entity until returned clears it.
 */
package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.ability.MarkService;
import dev.prirato.uniquesoul.ability.Targeting;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Self-directed behavior for AUTONOMOUS creatures: the creature acts without being commanded, by Manner. */
final class AutonomousRule {

    static final double POST_RADIUS = 4;

    private AutonomousRule() {}

    /** Every 10 ticks, on the unit 0 only. */
    static void tick(EmbodimentEntity e, ServerPlayer owner) {
        // Without a spec nothing happens at all, so the station is not updated either.
        SoulSpec spec = SoulSpecCache.get(SoulService.data(owner));
        if (spec == null) return;

        // The post radius is a floor: a primary radius of 2.5 gives 4, one of 7 gives 7.
        double radius = Math.max(POST_RADIUS, spec.primary().radius());
        LivingEntity target = switch (e.manner()) {
            case GUARDING -> {
                LivingEntity ward = ward(owner);
                // When the ward is the owner the station is cleared; otherwise it sits one block
                // over and 0.3 up from the partner.
                e.setStation(ward == owner ? null : ward.position().add(1, 0.3, 0));
                LivingEntity threat = null;
                for (LivingEntity near : Targeting.zone(owner, ward.position(), radius + 1, 6)) {
                    // Only mobs whose current target is the ward count, and the first one found
                    // wins.
                    if (near instanceof Mob mob && mob.getTarget() == ward) { threat = near; break; }
                }
                yield threat;
            }
            case SWARMING -> {
                LivingEntity marked = MarkService.latestCreature(owner);
                // A mark beyond the leash from the owner yields no target and leaves the station
                // unchanged.
                if (marked == null || marked.distanceTo(owner) > EmbodimentEntity.AUTONOMOUS_LEASH) {
                    yield null;
                }
                e.setStation(marked.position().add(0, marked.getBbHeight() + 0.5, 0));
                // The strike range is one block wider than the post radius.
                yield marked.distanceTo(e) <= radius + 1 && Targeting.harmable(owner, marked) ? marked : null;
            }
            default -> {
                // Every other manner patrols: strike the first foe within the post.
                Vec3 post = e.station() != null ? e.station() : e.position();
                yield Targeting.zone(owner, post, radius, 1).stream().findFirst().orElse(null);
            }
        };
        if (target != null) AbilityService.useAuto(owner, target);
    }

    /** GUARDING ward: the closest allied partner (≤ 48) in the same level, otherwise the owner. */
    private static LivingEntity ward(ServerPlayer owner) {
        LivingEntity best = owner;
        double bestDistance = Double.MAX_VALUE;
        for (UUID id : ConsentService.partners(owner.getUUID())) {
            Player p = owner.server.getPlayerList().getPlayer(id);
            if (p == null || p.level() != owner.level()) continue;
            if (!ConsentService.allied(owner, p)) continue;
            double d = p.distanceTo(owner);
            // The strict comparison keeps the first partner found on equal distances.
            if (d < bestDistance && d <= EmbodimentEntity.AUTONOMOUS_LEASH) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Called on return home: the station is no longer relevant. */
    static void returned(EmbodimentEntity e) {
        // With no station, later patrols centre on the creature's own position.
        e.setStation(null);
    }
}
