// Stand-in for Minecraft's BeaconBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BeaconBlock extends Block {
    public BeaconBlock(BlockBehaviour.Properties properties) { super(properties); }
}
