// Stand-in for Minecraft's ComparatorBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ComparatorBlock extends Block {
    public ComparatorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
