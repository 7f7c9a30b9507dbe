/*
 * Defines one item class whose use behavior is chosen by a Kind fixed at construction. Schematic
 * and record work runs only on the logical server through WorldService, the stabilizer only opens
 * a client screen, and material does nothing on use. Every kind shows a gray tooltip line read
 * from its description key plus .desc.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.client.ClientHooks;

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
 * Shared behavior for the material, schematic, record and stabilizer items.
 * Material is a pure carrier; schematic and record react to use on the
 * server, the stabilizer opens the Overcome screen on the client. The
 * schematic is not consumed.
 */
public class WorldItem extends Item {
    public enum Kind {
        MATERIAL,
        SCHEMATIC,
        RECORD,
        STABILIZER
    }

    /**
     * Set once per constructed item and decides every branch of use.
     */
    private final Kind kind;

    public WorldItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        switch (kind) {
            case SCHEMATIC, RECORD -> {
                if (!level.isClientSide && player instanceof ServerPlayer sp) {
                    if (kind == Kind.SCHEMATIC) {
                        WorldService.studySchematic(sp);
                    } else if (WorldService.readRecord(sp) && !sp.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                }
                // sidedSuccess returns success on the client and consume on the server, so both
                // sides treat the use as handled.
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
            case STABILIZER -> {
                // The screen opens on the client only; the server still returns a success result,
                // so the use is not passed on.
                if (level.isClientSide) {
                    ClientHooks.openOvercome();
                }
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
            // Material items pass, leaving the use to other handling.
            default -> {
                return InteractionResultHolder.pass(stack);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
    }
}
