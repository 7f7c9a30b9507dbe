package dev.prirato.uniquesoul.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A structure placement identical to a random-spread placement except that
 * each grid candidate is additionally kept with a controlled, deterministic
 * probability: a config value {@code N} above 1 thins the candidates so that
 * on average 1/N survive.
 */
public class RaritySpreadPlacement extends RandomSpreadStructurePlacement {
    public static final MapCodec<RaritySpreadPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation")
                    .forGetter(RandomSpreadStructurePlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                    .forGetter(RandomSpreadStructurePlacement::spreadType),
            Codec.INT.fieldOf("salt").forGetter(RaritySpreadPlacement::saltValue)
    ).apply(i, RaritySpreadPlacement::new));

    public RaritySpreadPlacement(int spacing, int separation, RandomSpreadType type, int salt) {
        super(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0f, salt,
                Optional.empty(), spacing, separation, type);
    }

    private int saltValue() { return salt(); }

    @Override
    public boolean applyAdditionalChunkRestrictions(int x, int z, long seed) {
        return super.applyAdditionalChunkRestrictions(x, z, seed)
                && kept(seed, x, z, salt(), multiplier());
    }

    /** Live rarity multiplier from config (above 1 = rarer). 1.0 before configs load. */
    static double multiplier() {
        return SoulConfig.SERVER_SPEC.isLoaded()
                ? SoulConfig.STRUCTURE_RARITY_MULTIPLIER.get() : 1.0;
    }

    /**
     * Deterministic keep decision keyed by grid cell: a multiplier N above 1
     * keeps about 1/N of the candidates, a value at or below 1 keeps every
     * candidate.
     */
    public static boolean kept(long seed, int x, int z, int salt, double rarity) {
        if (rarity <= 1.0) return true;
        long h = seed ^ (long) x * 341873128712L ^ (long) z * 132897987541L
                ^ (long) salt * -7046029254386353131L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        double u = (h >>> 11) * (1.0 / (1L << 53));
        return u < 1.0 / rarity;
    }

    @Override
    public StructurePlacementType<?> type() {
        return ModRegistries.RARITY_SPREAD.get();
    }
}
