/*
 * Immutable record describing one generated ability: its slot, principle, object kind, elements,
 * delivery form, combat and peaceful numbers, budget, limit tags, two names and load cost. The
 * query methods classify an ability purely from these fields, and the with-methods return copies
 * that differ only in delivery or names.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Element;

import java.util.List;

public record AbilitySpec(
        String slot,
        Principle principle,
        ObjectKind object,
        Element element,
        Element secondElement,
        Form delivery,
        Range range,
        Condition condition,
        String resonance,
        double damage,
        double stopSeconds,
        double controlSeconds,
        double radius,
        double durationSeconds,
        int targets,
        double reach,
        int cooldownTicks,
        int peacefulCooldownTicks,
        double peacefulDurationSeconds,
        double peacefulRadius,
        double budget,
        double spent,
        /** Пустой список - обычная способность. */
        List<String> limitTags,
        String nameRu,
        String nameEn,
        int loadCost
) {
    public AbilitySpec {
        // List.copyOf makes the stored tags unmodifiable and throws NullPointerException on a null
        // list or null element, so ordinary abilities must pass an empty list.
        limitTags = List.copyOf(limitTags);
    }

    public boolean hasCombatMode() {
        // && binds tighter than ||, so positive duration counts only for a PROJECTILE object,
        // while positive damage, stop or control time counts for any kind.
        return damage > 0.0 || stopSeconds > 0.0 || controlSeconds > 0.0
                || object == ObjectKind.PROJECTILE && durationSeconds > 0.0;
    }

    public boolean hasPeacefulMode() {
        // Both the peaceful cooldown and the peaceful duration must be positive; peacefulRadius is
        // not checked.
        return peacefulCooldownTicks > 0 && peacefulDurationSeconds > 0.0;
    }

    /** Ultimate - способность хотя бы с одним тегом ограничения. */
    public boolean isUltimate() {
        return !limitTags.isEmpty();
    }

    /** Слот изнанки: идентификатор слота начинается с "underside:". */
    public boolean isUnderside() {
        return slot.startsWith("underside:");
    }

    public String undersideId() {
        // For slot "underside:x" this returns "x"; a slot without the prefix gives an empty
        // string.
        return isUnderside() ? slot.substring("underside:".length()) : "";
    }

    /** Копия с другой формой доставки, остальные поля без изменений. */
    public AbilitySpec withDelivery(Form form) {
        return new AbilitySpec(slot, principle, object, element, secondElement, form, range, condition,
                resonance, damage, stopSeconds, controlSeconds, radius, durationSeconds, targets, reach,
                cooldownTicks, peacefulCooldownTicks, peacefulDurationSeconds, peacefulRadius,
                budget, spent, limitTags, nameRu, nameEn, loadCost);
    }

    public AbilitySpec withName(String ru, String en) {
        // The copy goes back through the compact constructor, so limitTags is copied again.
        return new AbilitySpec(slot, principle, object, element, secondElement, delivery, range, condition,
                resonance, damage, stopSeconds, controlSeconds, radius, durationSeconds, targets, reach,
                cooldownTicks, peacefulCooldownTicks, peacefulDurationSeconds, peacefulRadius,
                budget, spent, limitTags, ru, en, loadCost);
    }
}
