// Stand-in for Minecraft's ItemFrame (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    @Override
    public boolean isPickable() { return true; }

    /** An empty frame takes one of the held item. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A filled frame passes, unlike the game, where clicking it rotates the item.
        if (!item.isEmpty() || held.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        setItem(held.copyWithCount(1));
        held.shrink(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Saves nothing, unlike the game, which stores the framed item.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
