// Stand-in for Minecraft's LevelAccessor (not the real game): only what Unique Soul calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    MinecraftServer getServer();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();
}
