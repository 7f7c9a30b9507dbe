// Stand-in for Minecraft's BrewingStandBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BrewingStandBlock extends Block {
    public BrewingStandBlock(BlockBehaviour.Properties properties) { super(properties); }
}
