package dev.prirato.uniquesoul.core;

import net.minecraft.world.level.GameRules;

/** The mod's own game rules. */
public final class SoulGameRules {

    /** The "trueTimestop" rule, on by default. */
    public static final GameRules.Key<GameRules.BooleanValue> TRUE_TIMESTOP = GameRules.register(
            "trueTimestop", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));

    private SoulGameRules() {}

    /** Loads the class so the rules are registered. */
    public static void init() {
    }
}
