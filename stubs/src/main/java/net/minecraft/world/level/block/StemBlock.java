// Stand-in for Minecraft's StemBlock (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Grows one age step per random tick until age 7. */
public class StemBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public StemBlock(BlockBehaviour.Properties properties) { super(properties.noCollission().randomTicks()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    @Override protected boolean isRandomlyTicking(BlockState state) { return state.getValue(AGE) < 7; }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        // Every random tick adds one age here, while the real stem grows only by chance with
        // enough light and at age 7 places its fruit.
        if (age < 7) level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_CLIENTS);
    }
}
