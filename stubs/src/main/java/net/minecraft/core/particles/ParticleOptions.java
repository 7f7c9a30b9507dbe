// Stand-in for Minecraft's ParticleOptions (not the real game): only what Unique Soul calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
