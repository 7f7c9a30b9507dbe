// Stand-in for Minecraft's LecternBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LecternBlock extends Block {
    public LecternBlock(BlockBehaviour.Properties properties) { super(properties); }
}
