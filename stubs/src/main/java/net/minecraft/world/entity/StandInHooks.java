// Stand-in for the NeoForge hooks in Minecraft's entity code (not the real game): posts the damage, death, drop, knockback, fall, target and effect events.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

final class StandInHooks {
    private StandInHooks() {
    }

    /** LivingIncomingDamageEvent: false when the hit is cancelled; the container holds the amount to deal. */
    static boolean incomingDamage(LivingEntity entity, DamageContainer container) {
        return !NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }

    /** LivingDamageEvent.Pre: the damage after armor and effects, as the listeners leave it. */
    static float damagePre(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container));
        return container.getNewDamage();
    }

    /** LivingDamageEvent.Post. */
    static void damagePost(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }

    /** LivingDeathEvent: true when the death is cancelled. */
    static boolean death(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** LivingDropsEvent: the drops that survive the listeners land in the level. */
    static void drops(LivingEntity entity, DamageSource source, List<ItemEntity> drops) {
        LivingDropsEvent event = new LivingDropsEvent(entity, source, drops, entity.getLastHurtByMob() != null);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        for (ItemEntity drop : event.getDrops()) entity.level().addFreshEntity(drop);
    }

    /** LivingKnockBackEvent: {strength, x, z}, or null when cancelled. */
    static double[] knockback(LivingEntity entity, float strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(entity, strength, x, z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return null;
        return new double[] {event.getStrength(), event.getRatioX(), event.getRatioZ()};
    }

    /** LivingFallEvent: {distance, multiplier}, or null when cancelled. */
    static float[] fall(LivingEntity entity, float distance, float multiplier) {
        LivingFallEvent event = new LivingFallEvent(entity, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return null;
        return new float[] {event.getDistance(), event.getDamageMultiplier()};
    }

    /** MobEffectEvent.Applicable: whether the effect may be applied. */
    static boolean effectApplicable(LivingEntity entity, MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(entity, instance, source);
        NeoForge.EVENT_BUS.post(event);
        return event.getApplicationResult(true);
    }

    /** MobEffectEvent.Added. */
    static void effectAdded(LivingEntity entity, MobEffectInstance old, MobEffectInstance instance, Entity source) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, old, instance, source));
    }

    /** LivingChangeTargetEvent: {the new target}, or null when cancelled. */
    static LivingEntity[] changeTarget(LivingEntity entity, LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(entity, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return null;
        return new LivingEntity[] {event.getNewAboutToBeSetTarget()};
    }
}
