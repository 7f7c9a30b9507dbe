/*
 * Defines the behaviour of the bound soul item. On the server, each use and each inventory tick
 * first checks the stack against its holder through SoulItems.isValid and empties it when the
 * check fails. A valid right-click runs ability slot 0 through AbilityService and reports the
 * outcome to the player with ModNetwork.reply. Using it on a block hands the context to the
 * vanilla iron tools for its shape, and on the client a held item gives off particles in the
 * soul's colours.
 */
package dev.prirato.uniquesoul.item;

import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.net.ModNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Valid for exactly one player and one summon; removed otherwise. */
public class SoulItem extends Item {

    public SoulItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client and any player that is not a ServerPlayer get a sided success and nothing
        // else, so the ability runs only on the server, where validity can be checked.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        if (!SoulItems.isValid(serverPlayer, stack)) {
            // An invalid copy is emptied in place, which clears its slot, and the use fails with
            // an empty result.
            stack.setCount(0);
            return InteractionResultHolder.fail(ItemStack.EMPTY);
        }

        // Right-click triggers ability slot 0.
        AbilityService.Result result = AbilityService.use(
                serverPlayer, 0, serverPlayer.isShiftKeyDown());
        // Slot 0 is reported with the outcome and its reason, so the player learns whether the
        // ability fired.
        ModNetwork.reply(serverPlayer, 0, result.ok(), result.reason());
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        SoulItemData data = SoulItems.data(context.getItemInHand());
        // Stacks without soul data, uses without a player and sneaking uses all pass.
        if (data == null || context.getPlayer() == null || context.getPlayer().isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Delegates to the vanilla iron tool matching the shape.
        var result = InteractionResult.PASS;
        // A quill tries the axe first and the hoe only if the axe did not act, and a staple uses
        // the shovel. A needle or any other shape keeps PASS.
        if (data.shape() == SoulItems.QUILL) {
            result = Items.IRON_AXE.useOn(context);
            if (!result.consumesAction()) {
                result = Items.IRON_HOE.useOn(context);
            }
        } else if (data.shape() == SoulItems.STAPLE) {
            result = Items.IRON_SHOVEL.useOn(context);
        }
        // Any result that does not consume the action is reported as PASS.
        return result.consumesAction() ? result : InteractionResult.PASS;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.isClientSide()) {
            // On the server, a stack that fails validation for the player carrying it is emptied
            // on every tick. Holders that are not players are left alone.
            if (entity instanceof ServerPlayer serverPlayer && !SoulItems.isValid(serverPlayer, stack)) {
                stack.setCount(0);
            }
            return;
        }

        // Client side: while held, a mote near the hand every 5 ticks, tinted with the soul's colours.
        SoulItemData data = SoulItems.data(stack);
        // tickCount % 5 == 0 gives one mote on ticks 0, 5, 10 and so on, which is four per second
        // at 20 ticks per second.
        if (selected && data != null && entity.tickCount % 5 == 0) {
            Vec3 look = entity.getLookAngle();
            // Turning the look vector's horizontal part by a quarter turn gives the player's
            // right. Facing +Z, look (0,0,1) gives right (-1,0,0). Normalizing keeps the 0.4
            // offset the same length at any pitch.
            Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize();
            // Half a block ahead, 0.4 to the right and 0.45 below the eyes puts the mote near the
            // main hand.
            Vec3 hand = entity.getEyePosition()
                    .add(look.scale(0.5))
                    .add(right.scale(0.4))
                    .add(0.0, -0.45, 0.0);

            // Both colours are read from the look tags, and a missing tag reads as 0.
            int primary = data.look().getInt("glow");
            int secondary = data.look().getInt("secondary");
            // The mote drifts sideways by at most 0.01 each way and rises at 0.015.
            level.addParticle(new SoulParticleOptions(primary, secondary, 0.9f, SoulParticleOptions.MOTE, 14), hand.x, hand.y, hand.z,
                    (level.random.nextDouble() - 0.5) * 0.02, 0.015, (level.random.nextDouble() - 0.5) * 0.02);
        }
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        SoulItemData data = SoulItems.data(stack);
        // A stack without data is described as a needle, and the ability line is added only when
        // data is present.
        int shape = data == null ? SoulItems.NEEDLE : data.shape();
        // The role and the primary action.
        tooltip.add(Component.translatable("uniquesoul.soul_item.shape." + shape).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("uniquesoul.soul_item.role." + shape).withStyle(ChatFormatting.GRAY));
        if (data != null) {
            tooltip.add(Component.translatable("uniquesoul.soul_item.use", data.ability()).withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.translatable("uniquesoul.soul_item.bound").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
