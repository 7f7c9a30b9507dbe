// Stand-in for Minecraft's HoeItem (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

/** Tills dirt and grass into farmland. */
public class HoeItem extends Item {
    public HoeItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return AxeItem.convert(context, Map.of(Blocks.DIRT, Blocks.FARMLAND, Blocks.GRASS_BLOCK, Blocks.FARMLAND), true);
    }
}
