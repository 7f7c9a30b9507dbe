// Stand-in for Minecraft's ChestBlock (not the real game): right-click opens a chest menu; the 27 slots are kept per position (the game's chest block entity).
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ChestBlock extends Block {
    private final Map<List<Object>, SimpleContainer> contents = new HashMap<>();

    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Slots live in this map keyed by dimension and position rather than in a block entity, so
        // breaking the chest neither drops nor clears them and no double chest forms, unlike the
        // game.
        SimpleContainer chest = contents.computeIfAbsent(List.of(level.dimension(), pos.immutable()), k -> new SimpleContainer(27));
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return Component.translatable("container.chest"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) { return ChestMenu.threeRows(id, inventory, chest); }
        });
        return InteractionResult.CONSUME;
    }
}
