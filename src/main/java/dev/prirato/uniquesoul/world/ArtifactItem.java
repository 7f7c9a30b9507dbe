/*
 * Binds an item to one fixed Artifact. Using it on the server passes the held stack to
 * ArtifactService, first to adopt and then to use. The glint and tooltip both read the stack's
 * bond tag, and show it as bound when that tag holds an "owner" UUID.
 */
package dev.prirato.uniquesoul.world;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ArtifactItem extends Item {
    private final Artifact artifact;

    public ArtifactItem(Properties properties, Artifact artifact) {
        super(properties);
        this.artifact = artifact;
    }

    public Artifact artifact() {
        return artifact;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server side with a real ServerPlayer touches the bond. sidedSuccess reports
        // success on the client and consume on the server, so both sides treat the use as handled.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // adopt runs before useItem on every use, so useItem always sees the stack after adopt
            // has processed it.
            ArtifactService.adopt(serverPlayer, stack, artifact);
            ArtifactService.useItem(serverPlayer, stack, artifact);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint appears only once the bond holds an owner UUID.
        return ArtifactService.bond(stack).hasUUID("owner");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The description key is the item's own translation key with ".desc" appended.
        tooltip.add(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
        CompoundTag bond = ArtifactService.bond(stack);
        if (bond.hasUUID("owner")) {
            // The bound line fills its translation with the stored owner name and issue number.
            tooltip.add(Component.translatable("uniquesoul.artifact.bound",
                    bond.getString("owner_name"), bond.getInt("issue")).withStyle(ChatFormatting.DARK_AQUA));
        } else {
            tooltip.add(Component.translatable("uniquesoul.artifact.unbound").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
