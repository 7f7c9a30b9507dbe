// Stand-in for Minecraft's ParticleEngine (not the real game): makes particles through the registered providers and ticks them.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /** Providers by particle type. */
    public final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    /** The live particles. */
    public final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new AtlasSprites()));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                               double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites of a particle texture set: frames spread over the particle atlas. */
    private static final class AtlasSprites implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            float f = lifetime <= 0 ? 0f : Math.min(1f, age / (float) lifetime);
            return new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES, f, f, 0f, 1f);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return get(0, 1);
        }
    }
}
