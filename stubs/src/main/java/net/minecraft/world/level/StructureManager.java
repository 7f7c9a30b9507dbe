// Stand-in for Minecraft's StructureManager (not the real game): only what Unique Soul calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/** Answers from the structure areas declared on the level ({@link Level#declareStructure}). */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) { this.level = level; }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        ResourceLocation id = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure);
        Vec3 at = Vec3.atCenterOf(pos);
        for (Level.StructureArea area : level.structureAreas) {
            if (area.structure().equals(id) && area.box().contains(at)) return new StructureStart(structure, area.box());
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) { return getStructureWithPieceAt(pos, structure); }
}
