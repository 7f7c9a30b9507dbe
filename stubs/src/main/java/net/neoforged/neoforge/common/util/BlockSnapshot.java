// Stand-in for NeoForge's BlockSnapshot (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block at a position as it was when the snapshot was taken. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dim, Level level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos));
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state captured at creation. */
    public BlockState getState() {
        return state;
    }

    /** The state at the position now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Puts the captured state back. */
    public boolean restore() {
        return level.setBlock(pos, state, 3);
    }
}
