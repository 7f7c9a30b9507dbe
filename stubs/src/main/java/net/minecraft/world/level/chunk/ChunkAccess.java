// Stand-in for Minecraft's ChunkAccess (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk, known only by its position here (the level keeps its blocks itself). */
public class ChunkAccess {
    protected final ChunkPos chunkPos;

    public ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }

    public ChunkPos getPos() { return chunkPos; }
}
