package dev.prirato.uniquesoul.tuo;

import dev.prirato.uniquesoul.generator.AbilitySpec;

/**
 * Underside forms, the scar rule, and the strength of active awakenings.
 */
public final class Transformation {

    /** Scar of an underside: magnitudes, targets and load are scaled by this. */
    public static final double SCAR_STRENGTH = 0.6;
    /** Transformed: active traits run at half strength. */
    public static final double SOFTENED = 0.5;

    private Transformation() {
    }

    /**
     * Multiplier for ability active traits: 0 while suppressed, 0.5 when
     * transformed, 1 otherwise.
     */
    public static double strength(boolean transformed, boolean suppressed) {
        if (suppressed) return 0.0;
        return transformed ? SOFTENED : 1.0;
    }

    /**
     * Scar of the underside: damage/stopSeconds/controlSeconds/radius/
     * durationSeconds/reach, budget, spent and load cost scaled by
     * SCAR_STRENGTH, targets rounded and at least 1. Cooldowns, peaceful
     * values and limitTags are kept; the names get the given prefixes.
     */
    public static AbilitySpec scar(AbilitySpec underside, String prefixRu, String prefixEn) {
        double s = SCAR_STRENGTH;
        return new AbilitySpec(underside.slot(), underside.principle(), underside.object(),
                underside.element(), underside.secondElement(), underside.delivery(),
                underside.range(), underside.condition(), underside.resonance(),
                underside.damage() * s, underside.stopSeconds() * s,
                underside.controlSeconds() * s, underside.radius() * s,
                underside.durationSeconds() * s,
                Math.max(1, (int) Math.round(underside.targets() * s)),
                underside.reach() * s, underside.cooldownTicks(),
                underside.peacefulCooldownTicks(), underside.peacefulDurationSeconds(),
                underside.peacefulRadius(), underside.budget() * s, underside.spent() * s,
                underside.limitTags(),
                prefixRu + underside.nameRu(), prefixEn + underside.nameEn(),
                (int) Math.round(underside.loadCost() * s));
    }

    /** A magnitude with strength applied (active traits). */
    public static double scaled(double magnitude, double strength) {
        return magnitude * strength;
    }
}
