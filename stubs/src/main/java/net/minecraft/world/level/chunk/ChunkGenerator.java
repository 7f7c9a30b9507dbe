// Stand-in for Minecraft's ChunkGenerator (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/** Generates nothing; finds structures among the areas declared on the level. */
public class ChunkGenerator {
    /**
     * The skipKnownStructures flag is ignored in this stub, unlike Minecraft, which uses it to
     * pass over structures already referenced.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE, limit = (searchRadius + 1) * 16.0;
        Vec3 from = Vec3.atCenterOf(pos);
        for (Level.StructureArea area : level.structureAreas) {
            for (Holder<Structure> h : structures) {
                if (h.unwrapKey().map(k -> k.location().equals(area.structure())).orElse(false)) {
                    Vec3 c = area.box().getCenter();
                    double d = Math.max(Math.abs(c.x - from.x), Math.abs(c.z - from.z));
                    if (d <= limit && from.distanceToSqr(c) < bestDist) {
                        bestDist = from.distanceToSqr(c);
                        best = Pair.of(BlockPos.containing(c.x, area.box().minY, c.z), h);
                    }
                }
            }
        }
        return best;
    }
}
