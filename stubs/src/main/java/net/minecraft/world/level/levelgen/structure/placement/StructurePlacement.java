// Stand-in for Minecraft's StructurePlacement (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;

public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected Vec3i locateOffset() { return locateOffset; }
    protected FrequencyReductionMethod frequencyReductionMethod() { return frequencyReductionMethod; }
    protected float frequency() { return frequency; }
    protected int salt() { return salt; }
    protected Optional<ExclusionZone> exclusionZone() { return exclusionZone; }

    /** Whether a structure may start in the chunk, for a world seed (the real one takes the generator's state). */
    public boolean isStructureChunk(long seed, int chunkX, int chunkZ) {
        return isPlacementChunk(seed, chunkX, chunkZ) && applyAdditionalChunkRestrictions(chunkX, chunkZ, seed);
    }

    protected abstract boolean isPlacementChunk(long seed, int chunkX, int chunkZ);

    protected boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(seed, salt, chunkX, chunkZ, frequency);
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3;

        public boolean shouldGenerate(long seed, int salt, int x, int z, float chance) {
            java.util.Random r = new java.util.Random(seed + x * 341873128712L + z * 132897987541L + salt + ordinal());
            return r.nextFloat() < chance;
        }
    }

    /** Keeps away from another structure set (by id here; the real one holds the set). */
    public record ExclusionZone(net.minecraft.resources.ResourceLocation otherSet, int chunkCount) {}
}
