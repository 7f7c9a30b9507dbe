package dev.prirato.uniquesoul.world;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The mod's world blocks and their state properties. The blocks carry no logic of their own:
 * using one on the server hands the player, the state, the block's role and the held stack to
 * {@link WorldService#use}.
 */
public final class WorldBlocks {

    private WorldBlocks() {
    }

    /** What a block is for; {@link WorldService#use} acts on it. */
    public enum Role {
        RESONANCE_OBJECT,
        PATTERN_SOCKET,
        PEDESTAL,
        SMALL_SANCTUARY,
        SIGNAL_STONE,
        ARTIFACT_PLACE,
        SYNTHESIS_VESSEL
    }

    /** The artifacts that have a place of their own. */
    public enum ArtifactKind implements StringRepresentable {
        MIRROR,
        BELL,
        WEIGHT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A signal stone's place in the court sequence. */
    public static final IntegerProperty INDEX = IntegerProperty.create("index", 0, 3);
    /** Which of a pedestal's three sockets this is; picks the material it asks for. */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);
    public static final EnumProperty<ArtifactKind> KIND = EnumProperty.create("kind", ArtifactKind.class);

    /** A shape in pixels, as {@link Block#box}. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Block.box(x1, y1, z1, x2, y2, z2);
    }

    /** A block with a role and a fixed shape. */
    public static class RoleBlock extends Block {
        private final Role role;
        private final VoxelShape shape;

        public RoleBlock(BlockBehaviour.Properties properties, Role role, VoxelShape shape) {
            super(properties);
            this.role = role;
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }

        /** With an item in hand: the held stack goes along (the socket takes its material from it). */
        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            if (stack.isEmpty()) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; // on to useWithoutItem
            }
            act(level, pos, state, player, stack);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            act(level, pos, state, player, player.getMainHandItem());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        private void act(Level level, BlockPos pos, BlockState state, Player player, ItemStack held) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                WorldService.use(sp, pos, state, role, held);
            }
        }
    }

    /** A pattern socket, a full block; {@link #VARIANT} picks its material. */
    public static class SocketBlock extends RoleBlock {
        public SocketBlock(BlockBehaviour.Properties properties) {
            super(properties, Role.PATTERN_SOCKET, Shapes.block());
            registerDefaultState(stateDefinition.any().setValue(VARIANT, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(VARIANT);
        }
    }

    /** A signal stone; {@link #INDEX} is its place in the sequence. */
    public static class SignalBlock extends RoleBlock {
        public SignalBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
            super(properties, Role.SIGNAL_STONE, shape);
            registerDefaultState(stateDefinition.any().setValue(INDEX, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(INDEX);
        }
    }

    /** Where an artifact of {@link #KIND} is granted or reclaimed. */
    public static class ArtifactPlaceBlock extends RoleBlock {
        public ArtifactPlaceBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
            super(properties, Role.ARTIFACT_PLACE, shape);
            registerDefaultState(stateDefinition.any().setValue(KIND, ArtifactKind.MIRROR));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(KIND);
        }
    }

    /** The synthesis vessel: a foot and a wide bowl. */
    public static class VesselBlock extends RoleBlock {
        public VesselBlock(BlockBehaviour.Properties properties) {
            super(properties, Role.SYNTHESIS_VESSEL, Shapes.or(box(3, 0, 3, 13, 4, 13), box(1, 4, 1, 15, 13, 15)));
        }
    }
}
