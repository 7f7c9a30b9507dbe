// Stand-in for Minecraft's AxeItem (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Strips a log. */
public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return convert(context, Map.of(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG), false);
    }

    /** Turns the clicked block into its mapped block, as the vanilla tools do; the tool takes no damage here. */
    static InteractionResult convert(UseOnContext context, Map<Block, Block> map, boolean needsAirAbove) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        Block to = map.get(level.getBlockState(pos).getBlock());
        if (to == null || needsAirAbove && !level.getBlockState(pos.above()).isAir()) return InteractionResult.PASS;
        if (!level.isClientSide) level.setBlock(pos, to.defaultBlockState(), Block.UPDATE_ALL);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
