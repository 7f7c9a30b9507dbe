// Stand-in for Minecraft's ItemEntity (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID target;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public Entity getOwner() { return thrower == null ? null : level().getPlayerByUUID(thrower); }
    public void setThrower(Entity thrower) { this.thrower = thrower == null ? null : thrower.getUUID(); }
    public int getAge() { return age; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        age++;
        // Unlike the game, items here feel no gravity and never despawn with age.
        if (getDeltaMovement().lengthSqr() > 1.0E-6) {
            setPos(position().add(getDeltaMovement()));
            setDeltaMovement(getDeltaMovement().scale(0.6));
        }
        if (item.isEmpty()) discard();
    }

    /** A player standing on the item picks it up, as the game does when they touch. */
    public void playerTouch(Player player) {
        if (level().isClientSide || hasPickUpDelay() || item.isEmpty()) return;
        if (target != null && !target.equals(player.getUUID())) return;
        ItemStack before = item.copy();
        // Never blocks here; in NeoForge, listeners of the Pre event can stop the pickup.
        if (!ItemPickupHooks.pre(player, this)) return;
        int count = item.getCount();
        player.getInventory().add(item);
        if (item.getCount() < count) {
            ItemPickupHooks.post(player, this, before);
            player.take(this, count - item.getCount());
        }
        if (item.isEmpty()) discard();
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getShort("PickupDelay");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the pickup delay is saved; the game also stores the item, age and owners.
        tag.putShort("PickupDelay", (short) pickupDelay);
    }
}
