// Stand-in for Minecraft's DaylightDetectorBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
