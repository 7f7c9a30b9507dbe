/*
 * Pairs nearby allied players into a bond so that one player's ability triggers a shared answer
 * from the partner. partner picks the nearest eligible player. That player must have a compatible
 * soul or hold a crown with the caster. crown records a timed two-way link in a static map, which
 * crowned checks against game time and forget clears. answer runs the partner's shared ability
 * once. The echo flag stops that shared use from starting another answer.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.ability.Targeting;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CoopService {
    public static final String ID = "coop";
    public static final double GAIN = 1.10;
    public static final double GROUP_CAP = 1.15;
    public static final int COOLDOWN = 800;
    public static final double RADIUS = 16;
    private static final Map<UUID, Crowned> CROWN = new HashMap<>();
    // Guards against the partner's shared answer triggering another answer.
    private static boolean echo;

    private record Crowned(UUID partner, long until) {
    }

    private CoopService() {
    }

    /**
     * Copies every field of p except four: the id becomes ID, both cooldowns become COOLDOWN, each
     * name gets a language prefix, and the last argument is 0.
     */
    public static AbilitySpec spec(AbilitySpec p) {
        return new AbilitySpec(ID, p.principle(), p.object(), p.element(), p.secondElement(),
                p.delivery(), p.range(), p.condition(), p.resonance(), p.damage(),
                p.stopSeconds(), p.controlSeconds(), p.radius(), p.durationSeconds(),
                p.targets(), p.reach(), COOLDOWN, COOLDOWN, p.peacefulDurationSeconds(),
                p.peacefulRadius(), p.budget(), p.spent(), p.limitTags(),
                "Союз: " + p.nameRu(), "Bond: " + p.nameEn(), 0);
    }

    /**
     * Compatibility is mutual: each principle must list the other side's object in the content
     * set, so a one-way match fails.
     */
    public static boolean compatible(SoulSpec a, SoulSpec b, ContentSet content) {
        return content.objectsFor(a.principle()).contains(b.object())
                && content.objectsFor(b.principle()).contains(a.object());
    }

    /**
     * Bell power is multiplied by GAIN only in coop and then capped. Bell 1.10 with coop gives
     * 1.21, which is cut to 1.15. Bell 1.0 with coop gives 1.10.
     */
    public static double gain(double bell, boolean coop) {
        return Math.min(GROUP_CAP, bell * (coop ? GAIN : 1.0));
    }

    public static double multiplier(ServerPlayer player, boolean coop) {
        return gain(ArtifactService.bellPower(player), coop);
    }

    /**
     * Returns null when the caster has no cached spec. A candidate must be another living
     * ServerPlayer, allied and within RADIUS. Unawakened players are skipped, and a live crown
     * bypasses the compatibility check. On equal distance the player seen first is kept.
     */
    public static ServerPlayer partner(ServerPlayer player) {
        SoulSpec mine = SoulSpecCache.get(SoulService.data(player));
        if (mine == null) {
            return null;
        }
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player other : player.level().players()) {
            if (!(other instanceof ServerPlayer sp) || other == player || !other.isAlive()
                    || other.distanceTo(player) > RADIUS || !ConsentService.allied(player, other)) {
                continue;
            }
            SoulData od = SoulService.data(sp);
            SoulSpec theirs = od.isAwakened() ? SoulSpecCache.get(od) : null;
            if (theirs == null) {
                continue;
            }
            if (!crowned(player, sp) && !compatible(mine, theirs, SoulContent.get().content())) {
                continue;
            }
            double d = other.distanceTo(player);
            if (d < bestDistance) {
                bestDistance = d;
                best = sp;
            }
        }
        return best;
    }

    public static boolean crowned(ServerPlayer a, ServerPlayer b) {
        long now = a.serverLevel().getGameTime();
        Crowned c = CROWN.get(a.getUUID());
        Crowned d = CROWN.get(b.getUUID());
        // A link written in either direction counts, and it stays valid through the tick named by
        // until. Alliance is required on top of the link.
        boolean linked = (c != null && c.partner().equals(b.getUUID()) && c.until() >= now)
                || (d != null && d.partner().equals(a.getUUID()) && d.until() >= now);
        return linked && ConsentService.allied(a, b);
    }

    /**
     * Writes both directions so either player's entry finds the other; crowning again replaces a
     * player's previous link.
     */
    static void crown(ServerPlayer a, ServerPlayer b, long until) {
        CROWN.put(a.getUUID(), new Crowned(b.getUUID(), until));
        CROWN.put(b.getUUID(), new Crowned(a.getUUID(), until));
    }

    /**
     * With no focus, the target comes from a ray of reach 24 from the caster. The finally block
     * resets echo even if useShared throws, so one failure does not block later answers.
     */
    public static void answer(ServerPlayer caster, ServerPlayer partner, LivingEntity focus) {
        if (echo) {
            return;
        }
        echo = true;
        try {
            LivingEntity target = focus != null ? focus : Targeting.ray(caster, 24);
            AbilityService.useShared(partner, target);
        } finally {
            echo = false;
        }
    }

    /**
     * Lets callers check whether a shared answer is in progress.
     */
    public static boolean answering() {
        return echo;
    }

    /**
     * Removes only this player's own entry; a partner's entry naming them stays until its time
     * runs out.
     */
    public static void forget(UUID player) {
        CROWN.remove(player);
    }
}
