// Stand-in for the NeoForge hooks in Minecraft's ItemEntity (not the real game): posts the item pickup event.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

final class ItemPickupHooks {
    private ItemPickupHooks() {
    }

    /** ItemEntityPickupEvent.Pre: whether the pickup may go on. */
    static boolean pre(Player player, ItemEntity item) {
        return true;
    }

    /** ItemEntityPickupEvent.Post. */
    static void post(Player player, ItemEntity item, ItemStack original) {
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, item, original));
    }
}
