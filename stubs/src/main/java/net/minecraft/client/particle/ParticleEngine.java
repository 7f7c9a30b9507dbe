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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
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
        providers.put(type, registration.create(new AtlasSprites(textures(BuiltInRegistries.PARTICLE_TYPE.getKey(type)))));
    }

    /** The textures a particle's description ({@code assets/<ns>/particles/<path>.json}) lists; none without one. */
    private static List<ResourceLocation> textures(ResourceLocation particle) {
        List<ResourceLocation> out = new ArrayList<>();
        // Reads the description from the classpath; the game loads it through its resource
        // manager, so resource packs can change it.
        var in = ParticleEngine.class.getResourceAsStream("/assets/" + particle.getNamespace() + "/particles/" + particle.getPath() + ".json");
        if (in == null) return out;
        try (var reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures").forEach(t -> out.add(ResourceLocation.parse(t.getAsString())));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                               double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        // The particle goes live at once; the game queues new particles and adds them on the next
        // tick.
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

    /** The sprites of a particle's textures, each an equal strip of the particle atlas; an empty set has none to give. */
    private record AtlasSprites(List<ResourceLocation> textures) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprite(age * (textures.size() - 1) / lifetime);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprite(random.nextInt(textures.size()));
        }

        private TextureAtlasSprite sprite(int i) {
            java.util.Objects.checkIndex(i, textures.size()); // a particle without textures has no sprite, as in the game
            // Splits the atlas evenly by texture index, so a set of 4 gives index 1 the strip from
            // 0.25 to 0.5; the game takes each sprite's UVs from where it was stitched into the
            // atlas.
            return new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES, i / (float) textures.size(), (i + 1) / (float) textures.size(), 0f, 1f);
        }
    }
}
