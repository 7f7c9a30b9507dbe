// Stand-in for Minecraft's RandomSpreadStructurePlacement (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/** One candidate chunk per spacing x spacing region, at least separation chunks from the region's far edges. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        if (spacing <= separation) throw new IllegalArgumentException("Spacing has to be larger than separation");
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1.0F, salt, Optional.empty(), spacing, separation, spreadType);
    }

    public int spacing() { return spacing; }
    public int separation() { return separation; }
    public RandomSpreadType spreadType() { return spreadType; }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing), rz = Math.floorDiv(chunkZ, spacing);
        RandomSource random = RandomSource.create(rx * 341873128712L + rz * 132897987541L + seed + salt());
        int limit = spacing - separation;
        return new ChunkPos(rx * spacing + spreadType.evaluate(random, limit), rz * spacing + spreadType.evaluate(random, limit));
    }

    @Override
    protected boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(seed, chunkX, chunkZ);
        return p.x == chunkX && p.z == chunkZ;
    }

    /**
     * The real class returns the random-spread placement type, while this stub gives null.
     */
    @Override
    public StructurePlacementType<?> type() { return null; }
}
