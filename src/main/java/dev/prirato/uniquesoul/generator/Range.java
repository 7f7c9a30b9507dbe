/*
 * Ranges pair an id with a distance in blocks and a budget multiplier. The multiplier falls as the
 * distance grows: 1.3 at 4 blocks, 0.6 at 48. NBT stores the constant name, and canonical strings
 * hold the id.
 */
package dev.prirato.uniquesoul.generator;

public enum Range {
    CLOSE("close", 4.0, 1.3),
    MEDIUM("medium", 12.0, 1.0),
    FAR("far", 32.0, 0.8),
    AUTONOMOUS("autonomous", 48.0, 0.6);

    private final String id;
    private final double blocks;
    private final double budgetMultiplier;
    Range(String id, double blocks, double budgetMultiplier) {
        this.id = id;
        this.blocks = blocks;
        this.budgetMultiplier = budgetMultiplier;
    }

    public String id() {
        return id;
    }

    public double blocks() {
        return blocks;
    }

    public double budgetMultiplier() {
        return budgetMultiplier;
    }
}
