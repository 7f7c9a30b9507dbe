// Stand-in for Minecraft's ChunkSource (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
}
