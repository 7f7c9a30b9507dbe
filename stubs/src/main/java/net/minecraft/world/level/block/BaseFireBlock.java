// Stand-in for Minecraft's BaseFireBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BaseFireBlock extends Block {
    /**
     * Sets no collision, replaceable and instant break itself; Minecraft's constructor keeps the
     * given properties.
     */
    protected BaseFireBlock(BlockBehaviour.Properties properties) { super(properties.noCollission().replaceable().instabreak()); }
}
