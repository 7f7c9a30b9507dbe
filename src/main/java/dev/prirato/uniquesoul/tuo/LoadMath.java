package dev.prirato.uniquesoul.tuo;

/**
 * The load (capacity) rules, pure.
 * Ceiling {@value #MAX}; overstrain from {@value #OVERSTRAIN_FROM} to
 * {@value #OVERSTRAIN_MAX}; decay 1/s after {@value #DECAY_DELAY_TICKS}
 * ticks of rest from the last ultimate; while fractured both limits drop by
 * {@value #FRACTURE_PENALTY}; a charge costs {@link #cost(double, double)}.
 */
public final class LoadMath {

    public static final double MAX = 100.0;
    public static final double OVERSTRAIN_FROM = 70.0;
    public static final double OVERSTRAIN_MAX = 130.0;
    /** Ticks after the last ultimate before decay starts. */
    public static final int DECAY_DELAY_TICKS = 200;
    /** Load lost per second after the delay. */
    public static final double DECAY_PER_SECOND = 1.0;
    /** While fractured the ceiling is this much lower. */
    public static final double FRACTURE_PENALTY = 10.0;

    private LoadMath() {
    }

    /** The current ceiling. */
    public static double ceiling(boolean fractured) {
        return MAX - (fractured ? FRACTURE_PENALTY : 0.0);
    }

    /** Standard cast: fits under the ceiling. */
    public static boolean canUse(double load, double cost, boolean fractured) {
        return load + cost <= ceiling(fractured) + 1e-9;
    }

    /** Overstrain: from 70, doesn't fit the ceiling, but not above 130. */
    public static boolean canOverstrain(double load, double cost, boolean fractured) {
        return load >= OVERSTRAIN_FROM
                && !canUse(load, cost, fractured)
                && load + cost <= OVERSTRAIN_MAX - (fractured ? FRACTURE_PENALTY : 0.0) + 1e-9;
    }

    /**
     * Decay: after the delay from the last ultimate, down to zero by the
     * time passed within the elapsed window, scaled by speed.
     */
    public static double decay(double load, long lastUltimate, long now, long elapsed, double speed) {
        long decayStart = lastUltimate + DECAY_DELAY_TICKS;
        long from = Math.max(now - elapsed, decayStart);
        if (now <= from) return load;
        double seconds = (now - from) / 20.0;
        return Math.max(0.0, load - seconds * DECAY_PER_SECOND * speed);
    }

    /**
     * Charge cost, integer: 40 up to 1.5 budget, rising to 70 at 2.2 budget
     * and beyond.
     */
    public static int cost(double spent, double primaryBudget) {
        double power = spent / primaryBudget;
        double t = Math.max(0.0, Math.min(1.0, (power - 1.5) / 0.7));
        return (int) Math.round(40 + 30 * t);
    }
}
