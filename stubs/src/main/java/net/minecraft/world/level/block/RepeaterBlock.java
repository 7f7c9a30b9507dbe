// Stand-in for Minecraft's RepeaterBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RepeaterBlock extends Block {
    public RepeaterBlock(BlockBehaviour.Properties properties) { super(properties); }
}
