// Stand-in for Minecraft's ShovelItem (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

/** Flattens grass and dirt into a path. */
public class ShovelItem extends Item {
    public ShovelItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return AxeItem.convert(context, Map.of(Blocks.DIRT, Blocks.DIRT_PATH, Blocks.GRASS_BLOCK, Blocks.DIRT_PATH), true);
    }
}
