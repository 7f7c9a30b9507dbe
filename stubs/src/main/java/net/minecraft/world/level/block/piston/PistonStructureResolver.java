// Stand-in for Minecraft's PistonStructureResolver (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** The straight line of blocks a piston would push (no slime/honey branching). */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (state.canBeReplaced() || state.getPistonPushReaction() == PushReaction.DESTROY) {
                toDestroy.add(pos);
                return true;
            }
            // PUSH_ONLY blocks are pulled on retraction here too, while the real resolver moves
            // them only in the piston's facing direction.
            if (state.getPistonPushReaction() == PushReaction.BLOCK || state.getDestroySpeed(level, pos) < 0) return false;
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
    public Direction getPushDirection() { return pushDirection; }
}
