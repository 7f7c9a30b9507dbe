// Stand-in for Minecraft's ButtonBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ButtonBlock extends Block {
    public ButtonBlock(BlockBehaviour.Properties properties) { super(properties); }
}
