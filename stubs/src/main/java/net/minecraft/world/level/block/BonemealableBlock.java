// Stand-in for Minecraft's BonemealableBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

/** A block that bone meal (or anything like it) can grow. */
public interface BonemealableBlock {
}
