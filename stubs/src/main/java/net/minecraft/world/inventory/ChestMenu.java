// Stand-in for Minecraft's ChestMenu (not the real game): the chest's slots, then the player's 27 inventory and 9 hotbar slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, 32 + rows * 18 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 8 + i * 18, 90 + rows * 18));
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        // Null type here, unlike the game's generic 9x3 type.
        return new ChestMenu(null, containerId, playerInventory, container, 3);
    }

    public Container getContainer() { return container; }

    /**
     * Always true; the game defers to the container's own stillValid.
     */
    @Override
    public boolean stillValid(Player player) { return true; }
}
