/*
 * Spawns and animates a glowing textured particle described by SoulParticleOptions. Provider
 * builds one per spawn, and the constructor fixes the colour endpoints, variant, size, lifetime,
 * gravity and spin. Each game tick, tick recomputes colour, alpha, size and roll from the fraction
 * of life elapsed.
 */
package dev.prirato.uniquesoul.client.render;

import dev.prirato.uniquesoul.fx.SoulParticleOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/** Textured, self-lit soul particle that fades from one colour to another; the variant picks
 *  sprite, gravity, spin and size behaviour. */
public class SoulParticle extends TextureSheetParticle {
    private final int from;
    private final int to;
    private final float baseSize;
    private final int variant;
    private final float spin;

    protected SoulParticle(ClientLevel level, double x, double y, double z,
                           double dx, double dy, double dz, SoulParticleOptions options, SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.from = options.color();
        this.to = options.fade();
        // The variant is later passed to the sprite set as an age against a lifetime of 10, so
        // clamping keeps that ratio between 0 and 1.
        this.variant = Mth.clamp(options.variant(), 0, 10);
        this.baseSize = 0.1f * options.size();
        this.quadSize = baseSize;
        // Adds a random extra of up to a quarter of the base lifetime, e.g. a lifetime of 20 gives
        // 20 + nextInt(5), so 20 to 24 ticks. The inner max keeps the nextInt bound positive for
        // lifetimes under 4, and the outer max gives zero or negative lifetimes a floor of 4.
        this.lifetime = Math.max(4, options.lifetime() + random.nextInt(Math.max(1, options.lifetime() / 4)));
        this.hasPhysics = false;
        this.friction = 0.9f;
        // Positive gravity pulls the particle down and negative gravity lifts it; variants not
        // listed here drift only by their starting velocity and friction.
        this.gravity = switch (variant) {
            case SoulParticleOptions.SHARD, SoulParticleOptions.FLAKE -> 0.015f;   // sink slowly
            case SoulParticleOptions.EMBER, SoulParticleOptions.WISP -> -0.02f;   // rise
            case SoulParticleOptions.DROP -> 0.03f;
            case SoulParticleOptions.LEAF -> 0.006f;
            case SoulParticleOptions.NOTE -> -0.012f;
            default -> 0f;
        };
        this.spin = switch (variant) {
            // Spin is the roll change per tick, so these variants turn by up to ±0.175 radians per
            // tick and the next group by up to ±0.1.
            case SoulParticleOptions.SHARD, SoulParticleOptions.RUNE, SoulParticleOptions.STAR -> (random.nextFloat() - 0.5f) * 0.35f;
            case SoulParticleOptions.RING, SoulParticleOptions.WISP, SoulParticleOptions.LEAF -> (random.nextFloat() - 0.5f) * 0.2f;
            default -> 0f;
        };
        this.roll = random.nextFloat() * Mth.TWO_PI;
        // Matching oRoll to roll stops the first rendered frame from interpolating from a zero
        // angle.
        this.oRoll = roll;
        setSprite(sprites.get(variant, 10));
        // Colours the particle with the start colour before its first tick runs.
        applyColor(0f);
    }

    private void applyColor(float t) {
        // Unpacks each channel from 0xRRGGBB, interpolates linearly and truncates, e.g. halfway
        // from 0xFF0000 to 0x0000FF gives red 127 and blue 127.
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        setColor(r / 255f, g / 255f, b / 255f);
    }

    @Override
    public void tick() {
        super.tick();
        // t runs from 0 at spawn towards 1 at the end of life and drives colour, alpha and size
        // together.
        float t = (float) age / lifetime;
        applyColor(t);
        alpha = Mth.clamp(1f - t * t, 0f, 1f); // fades out faster towards the end of life
        float pulse = variant == SoulParticleOptions.STAR ? 1f + 0.35f * Mth.sin(age * 0.9f) : 1f; // pulsing size
        // A ring starts at 0.6 times the base size and ends near 1.6 times; other variants end
        // near 0.6 times. STAR multiplies either curve by its pulse of 0.65 to 1.35.
        quadSize = baseSize * pulse * (variant == SoulParticleOptions.RING ? 0.6f + t : 1f - 0.4f * t); // a ring grows, others shrink
        // Saving the previous roll before adding spin gives the renderer two angles to interpolate
        // between partial ticks.
        oRoll = roll;
        roll += spin;
    }

    @Override
    public int getLightColor(float partialTick) {
        return 0xF000F0; // full brightness: the particle glows even in the dark
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Holds the sprite set for this particle type and hands it to every particle it creates.
     */
    public record Provider(SpriteSet sprites) implements ParticleProvider<SoulParticleOptions> {
        @Override
        public Particle createParticle(SoulParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz) {
            return new SoulParticle(level, x, y, z, dx, dy, dz, options, sprites);
        }
    }
}
