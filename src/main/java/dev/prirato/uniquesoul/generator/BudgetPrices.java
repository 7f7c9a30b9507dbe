package dev.prirato.uniquesoul.generator;

/**
 * Цены бюджета способностей и размеры бюджетов основной и пассивной частей.
 */
public record BudgetPrices(
        double damage, double controlSecond, double stopSecond, double radiusBlock,
        double reachPerFourBlocks, double durationSecond, double extraTarget,
        double cooldownSecond, double primaryBudget, double passiveBudget, double pureBonus) {

    public static final BudgetPrices DEFAULT = new BudgetPrices(
            6, 10, 25, 8, 5, 6, 12, 4, 100, 40, 0.10);
}
