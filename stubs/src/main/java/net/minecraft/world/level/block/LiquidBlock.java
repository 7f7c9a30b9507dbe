// Stand-in for Minecraft's LiquidBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    private final String fluid;

    /** The real one takes the FlowingFluid; here the fluid's name ("water", "lava"). */
    public LiquidBlock(String fluid, BlockBehaviour.Properties properties) {
        super(properties.noCollission().replaceable().liquid());
        this.fluid = fluid;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }

    @Override protected FluidState fluidState(BlockState state) { return new FluidState(fluid, state.getValue(LEVEL) == 0); }
}
