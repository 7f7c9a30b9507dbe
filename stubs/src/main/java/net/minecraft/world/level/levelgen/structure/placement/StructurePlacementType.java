// Stand-in for Minecraft's StructurePlacementType (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<SP extends StructurePlacement> {
    MapCodec<SP> codec();
}
