/*
 * Handles a right-click with the shard by game mode and side, so each path runs once: the creative
 * path only on the client, the other path only on the server with the hand that was used, and both
 * then report success.
 */
package dev.prirato.uniquesoul.item;

import dev.prirato.uniquesoul.client.ClientHooks;
import dev.prirato.uniquesoul.net.ModNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The temporary Awakening Shard. In creative it opens the confirmation screen, whose request
 * awakens without consuming anything; in survival the server awakens at once and consumes one.
 */
public class AwakeningShardItem extends Item {

    public AwakeningShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // instabuild is the creative-mode ability flag, so it is what selects the
        // confirmation-screen path.
        if (player.getAbilities().instabuild) {
            if (level.isClientSide) {
                ClientHooks.openAwakeningConfirm();
            }
        } else if (!level.isClientSide && player instanceof ServerPlayer sp) {
            ModNetwork.awaken(sp, hand);
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip line is the translation of this item's description id with .desc appended.
        tooltip.add(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
    }
}
