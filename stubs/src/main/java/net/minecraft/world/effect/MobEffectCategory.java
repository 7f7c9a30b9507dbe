// Stand-in for Minecraft's MobEffectCategory (not the real game): only what Unique Soul calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
