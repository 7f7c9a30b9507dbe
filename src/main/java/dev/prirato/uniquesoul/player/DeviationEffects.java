package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.world.OvercomeService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Implements what the deviations do: periodic attribute effects and hooks consulted by
 * casting and damage handling. Strength comes from each soul's own accumulated history
 * (OvercomeService), never from a global amount.
 */
public final class DeviationEffects {
    /**
     * Fixed ids let setModifier update or remove the same modifier every second instead of
     * stacking new ones.
     */
    private static final ResourceLocation GLASS_HEALTH =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "o01_health");
    private static final ResourceLocation HEAVY_SPEED =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "o05_speed");
    private static final ResourceLocation HEAVY_STANCE =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "o05_stance");
    private static final ResourceLocation HEAVY_STANCE_SPEED =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "o05_stance_speed");

    private DeviationEffects() {}

    public static boolean has(ServerPlayer player, String id) {
        // A deviation that is held but has zero strength counts as absent.
        return strength(player, id) > 0;
    }

    /** Strength of a deviation the player has, or 0 when it is absent. */
    public static double strength(ServerPlayer player, String id) {
        GrowthData g = SoulService.data(player).growth();
        if (!g.hasDeviation(id)) return 0;
        long now = player.serverLevel().getGameTime();
        // Strength depends on current game time, so it can change between calls.
        return OvercomeService.strength(g, id, now);
    }

    /** Active gift: the deviation is present and its gift is enabled. */
    public static boolean giftOn(ServerPlayer player, String id) {
        GrowthData g = SoulService.data(player).growth();
        return has(player, id) && g.enabled.contains(id);
    }

    /** Periodic continuous effects, once a second. */
    public static void tick(ServerPlayer player) {
        // Runs every 20th tick. The 40-tick checks below therefore fire every other run.
        if (player.tickCount % 20 != 0) return;
        GrowthData g = SoulService.data(player).growth();
        double s1 = strength(player, "o01");
        // Minus 4 max health per unit of strength, e.g. 0.5 removes 2 points.
        setModifier(player.getAttribute(Attributes.MAX_HEALTH), GLASS_HEALTH, s1 > 0,
                -4.0 * s1, AttributeModifier.Operation.ADD_VALUE);
        // Keeps current health from staying above the lowered maximum.
        if (s1 > 0 && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        double s5 = strength(player, "o05");
        // Each multiplied-total modifier applies separately. With the stance at strength 1, speed
        // is ×0.85 ×0.9 = 0.765.
        setModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), HEAVY_SPEED, s5 > 0,
                -0.15 * s5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Enabled gift: knockback resistance at the cost of extra slowness.
        boolean stance = s5 > 0 && g.enabled.contains("o05");
        setModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), HEAVY_STANCE, stance,
                0.25 * s5, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), HEAVY_STANCE_SPEED, stance,
                -0.1 * s5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // O08: a faint visible ring around the player every two seconds.
        double s8 = strength(player, "o08");
        if (s8 > 0 && player.tickCount % 40 == 0) {
            SoulFx.ring(player.serverLevel(),
                    player.position().add(0, 0.05, 0), 0.5 + 0.3 * s8, 0xE7F7FF, 0x6B5BD6, SoulParticleOptions.SHARD, true);
        }
        // O08 gift: nearby embodiments of others are marked for this player only.
        if (giftOn(player, "o08") && player.tickCount % 40 == 0) {
            // Radius grows with strength, e.g. strength 1 gives 12 blocks.
            markOtherEmbodiments(player, 6 + 6 * s8);
        }
        // O02: constant appetite.
        double s2 = strength(player, "o02");
        if (s2 > 0) {
            // Exhaustion is added once a second. The enabled gift raises the rate from 0.05 to
            // 0.12 per unit of strength.
            player.causeFoodExhaustion((float) ((g.enabled.contains("o02") ? 0.12F : 0.05F) * s2));
        }
    }

    /** One ring per nearby embodiment not owned by the player, shown to that player. */
    static void markOtherEmbodiments(ServerPlayer player, double radius) {
        for (EmbodimentEntity emb :
                player.level().getEntitiesOfClass(EmbodimentEntity.class,
                        player.getBoundingBox().inflate(radius),
                        e -> !e.ownerId().map(player.getUUID()::equals).orElse(false))) {
            SoulFx.ringFor(player, player.serverLevel(),
                    emb.position().add(0, 0.4, 0), 0.6, 0xE7F7FF, 0x6B5BD6, SoulParticleOptions.SHARD);
        }
    }

    /** O08: projectile damage scales with strength. */
    public static float ranged(ServerPlayer player, DamageSource source, float base) {
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            // Strength 0 leaves the damage unchanged. Strength 0.5 gives ×1.1.
            base *= (float) (1.0 + 0.2 * strength(player, "o08"));
        }
        return base;
    }

    private static void setModifier(AttributeInstance attr,
                                    ResourceLocation id, boolean active, double amount,
                                    AttributeModifier.Operation op) {
        if (attr == null) return;
        if (active) {
            // Transient: recomputed every second, so toggling a gift can never leave a
            // permanent modifier behind.
            attr.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        } else {
            attr.removeModifier(id);
        }
    }

    /** Incoming-damage adjustments: O04 weight, O10 recall vulnerability. */
    public static float incoming(ServerPlayer player, float amount) {
        GrowthData g = SoulService.data(player).growth();
        amount *= (float) (1.0 + 0.25 * strength(player, "o04"));
        // The default lies far in the past, so a missing recall never falls inside the 120-tick
        // window.
        long recall = g.counters.getOrDefault("o10_recall", -100000L);
        // O10: more damage taken for 120 ticks after a recall.
        if (player.serverLevel().getGameTime() - recall < 120) {
            amount *= (float) (1.0 + 0.1 * strength(player, "o10"));
        }
        return amount;
    }

    /** Thorns for the O04 gift: part of received damage returned to the attacker. */
    public static float echoBack(ServerPlayer player, float received) {
        if (!giftOn(player, "o04")) return 0;
        // Capped at 4 before scaling, e.g. 40 received gives min(4, 6) = 4 times strength.
        return (float) (Math.min(4.0f, received * 0.15f) * strength(player, "o04"));
    }

    /** O05: fall damage grows with strength. */
    public static float fallMultiplier(ServerPlayer player) {
        return (float) (1.0 + 0.35 * strength(player, "o05"));
    }

    /** Apply deviation costs to a casting ability. */
    public static AbilitySpec adjust(ServerPlayer player, AbilitySpec ability) {
        SoulData data = SoulService.data(player);
        SoulSpec soul = SoulSpecCache.get(data);
        // O05 shortens reach only for swarm souls. The soul may be null, which counts as not
        // swarm.
        double s3 = strength(player, "o03"), s11 = strength(player, "o11"), s5 = soul != null && soul.swarm() ? strength(player, "o05") : 0;
        // Underside abilities ignore O12.
        double s12 = ability.isUnderside() ? 0 : strength(player, "o12");

        // Returns the same instance when no deviation applies.
        if (s3 == 0 && s11 == 0 && s5 == 0 && s12 == 0) return ability;

        // Factors multiply, e.g. O03 at 1 alone gives ×0.7 reach.
        double reach = ability.reach()
                * (1.0 - 0.30 * s3)
                * (1.0 - 0.25 * s5)
                * (1.0 - 0.40 * s12);
        int targets = ability.targets();
        // Full O03 strength forces a single target.
        if (s3 >= 1) targets = 1;
        double duration = ability.durationSeconds() * (1.0 - 0.3 * s11);

        return new AbilitySpec(ability.slot(), ability.principle(), ability.object(),
                ability.element(), ability.secondElement(), ability.delivery(), ability.range(),
                ability.condition(), ability.resonance(), ability.damage(), ability.stopSeconds(),
                ability.controlSeconds(), ability.radius(), duration, targets, reach,
                ability.cooldownTicks(), ability.peacefulCooldownTicks(),
                ability.peacefulDurationSeconds(), ability.peacefulRadius(),
                ability.budget(), ability.spent(), ability.limitTags(),
                ability.nameRu(), ability.nameEn(), ability.loadCost());
    }

    /** Cooldown multiplier from deviations (O06/O09/O12/O11/O13). */
    public static double cooldownMultiplier(ServerPlayer player, AbilitySpec ability) {
        double m = 1.0;
        // Penalties compound, e.g. O06 and O09 at 1 give 1.2 × 1.15 = 1.38.
        m *= 1.0 + 0.20 * strength(player, "o06");
        m *= 1.0 + 0.15 * strength(player, "o09");
        m *= 1.0 + 0.20 * strength(player, "o12");
        // O11: longer cooldowns with another player within range.
        if (otherSoulNear(player, 6)) m *= 1.0 + 0.25 * strength(player, "o11");
        // O13: ultimates cool down slower.
        if (ability.isUltimate()) m *= 1.0 + 0.20 * strength(player, "o13");
        return m;
    }

    /** Effect power multiplier from gifts (O02/O03/O11). */
    public static double powerMultiplier(ServerPlayer player, AbilitySpec ability) {
        double m = 1.0;
        if (giftOn(player, "o02")) {
            m *= 1.0 + 0.15 * strength(player, "o02");
            // Not a pure query: every call costs hunger, so call it once per cast.
            player.causeFoodExhaustion((float) (2.0f * strength(player, "o02"))); // cost: hunger
        }
        // The O03 bonus needs no enabled gift, only single-target abilities.
        if (ability.targets() <= 1) m *= 1.0 + 0.10 * strength(player, "o03");
        if (giftOn(player, "o11") && !otherSoulNear(player, 6)) m *= 1.0 + 0.10 * strength(player, "o11");
        return m;
    }

    private static boolean otherSoulNear(ServerPlayer player, double radius) {
        for (Player other : player.level().players()) {
            if (other != player && !other.isSpectator()
                    && other.distanceTo(player) <= radius) return true;
        }
        return false;
    }

    /** O07: extra delay in ticks, 16 per unit of strength. */
    public static int delayTicks(ServerPlayer player) {
        // E.g. strength 1.5 gives 24 ticks.
        return (int) Math.round(16 * strength(player, "o07"));
    }

    public static long summonDelay(ServerPlayer player) {
        GrowthData g = SoulService.data(player).growth();
        double s10 = strength(player, "o10");
        // O10: summoning waits after a recall, 200 ticks per unit of strength.
        if (s10 == 0) return 0;
        long recall = g.counters.getOrDefault("o10_recall", -100000L);
        // E.g. strength 1 and a recall at tick 1000 is ready at 1200, leaving 100 ticks at tick
        // 1100.
        long ready = recall + Math.round(200 * s10);
        return Math.max(0, ready - player.serverLevel().getGameTime());
    }

    /** Record the time of a recall for O10. */
    public static void recalled(ServerPlayer player) {
        GrowthData g = SoulService.data(player).growth();
        if (g.hasDeviation("o10")) {
            // Only recorded while O10 is held. Otherwise any earlier timestamp stays as it was.
            g.counters.put("o10_recall", player.serverLevel().getGameTime());
        }
    }

    public static boolean isLiving(Object o) { return o instanceof LivingEntity; }
}
