/*
 * Defines the data each soul particle carries and how it is encoded: colour, fade colour, size,
 * shape variant and lifetime. CODEC reads and writes these as named fields for data serialization,
 * and STREAM_CODEC packs them into a compact byte stream for the network. The nested Type hands
 * both codecs to the particle system, and getType points each instance back to its registered
 * type. Both codecs list the fields in the record constructor's order, so a new field must be
 * added to the record and to both codecs.
 */
package dev.prirato.uniquesoul.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.prirato.uniquesoul.core.ModRegistries;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The custom particle the soul skills draw themselves with: a colour fading to {@code fade}, a size,
 * a shape {@code variant} and a lifetime in ticks.
 */
public record SoulParticleOptions(int color, int fade, float size, int variant, int lifetime)
        implements ParticleOptions {

    /** A mote. */
    public static final int MOTE = 0;
    /** A shard. */
    public static final int SHARD = 1;
    /** A rune. */
    public static final int RUNE = 2;
    /** A ring. */
    public static final int RING = 3;
    /** A star. */
    public static final int STAR = 4;
    /** A flake. */
    public static final int FLAKE = 5;
    /** An ember. */
    public static final int EMBER = 6;
    /** A wisp. */
    public static final int WISP = 7;
    /** A droplet. */
    public static final int DROP = 8;
    /** A leaf. */
    public static final int LEAF = 9;
    /** A note. */
    public static final int NOTE = 10;

    /**
     * One more than the highest variant constant, NOTE at 10, so it equals the number of shapes 0
     * to 10.
     */
    public static final int VARIANTS = 11;

    public static final MapCodec<SoulParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(SoulParticleOptions::color),
            Codec.INT.fieldOf("fade").forGetter(SoulParticleOptions::fade),
            Codec.FLOAT.fieldOf("size").forGetter(SoulParticleOptions::size),
            Codec.INT.fieldOf("variant").forGetter(SoulParticleOptions::variant),
            Codec.INT.fieldOf("lifetime").forGetter(SoulParticleOptions::lifetime)
    ).apply(i, SoulParticleOptions::new));

    /**
     * Colours go as fixed four-byte ints because packed RGB values are large; variant and lifetime
     * use VAR_INT, where values 0 to 127, such as every variant constant, take a single byte.
     */
    public static final StreamCodec<ByteBuf, SoulParticleOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SoulParticleOptions::color,
            ByteBufCodecs.INT, SoulParticleOptions::fade,
            ByteBufCodecs.FLOAT, SoulParticleOptions::size,
            ByteBufCodecs.VAR_INT, SoulParticleOptions::variant,
            ByteBufCodecs.VAR_INT, SoulParticleOptions::lifetime,
            SoulParticleOptions::new
    );

    @Override
    public ParticleType<?> getType() {
        // Looked up through the registry on each call rather than kept in a field.
        return ModRegistries.SOUL_PARTICLE.get();
    }

    /** The particle's type, supplying the options codecs. */
    public static final class Type extends ParticleType<SoulParticleOptions> {
        public Type() {
            // Passing false keeps these particles under the client's normal particle limit.
            super(false);
        }

        @Override
        public MapCodec<SoulParticleOptions> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, SoulParticleOptions> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
