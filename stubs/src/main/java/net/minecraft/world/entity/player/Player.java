// Stand-in for Minecraft's Player (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.util.Mth;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public float getEyeHeight() { return 1.62F; }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    /**
     * Always true here; the game refuses when both are on a team without friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    /** Creative and spectator players take no damage unless the type bypasses invulnerability. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (abilities.invulnerable && !source.inTag("bypasses_invulnerability")) return false;
        return super.hurt(source, amount);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(ResourceLocation stat, int amount) { awardStat(Stats.CUSTOM.get(stat), amount); }
    public void awardStat(ResourceLocation stat) { awardStat(stat, 1); }

    /** Throws the stack out in front of the player as an item entity (null for an empty stack). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // The throwRandomly flag is ignored and there is no random spread, unlike the game.
        item.setDeltaMovement(-Mth.sin(yaw) * 0.3, 0.1, Mth.cos(yaw) * 0.3);
        level().addFreshEntity(item);
        return item;
    }

    public void take(Entity entity, int amount) {
    }

    public void closeContainer() {
        // Unlike the game's ServerPlayer, the old menu's removed is not called here.
        containerMenu = inventoryMenu;
    }

    /** Opens the provider's menu (the game's ServerPlayer, which also shows the client its screen): it becomes containerMenu. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        // Always id 1 here; the game's ServerPlayer cycles ids from 1 to 100 and returns empty
        // when no menu is made.
        containerMenu = provider.createMenu(1, inventory, this);
        return java.util.OptionalInt.of(containerMenu.containerId);
    }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // ---- combat ----
    /** A melee hit with the held item: the attack event may cancel it, then the target is hurt and pushed. */
    public void attack(Entity target) {
        if (PlayerHooks.attack(this, target)) return;
        if (!target.isAttackable()) return;
        // Only attribute damage and a fixed knockback apply; the game also weighs attack cooldown,
        // critical hits, sweeps and enchantments.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (damage <= 0.0F) return;
        boolean hurt = target.hurt(damageSources().playerAttack(this), damage);
        if (hurt) {
            if (target instanceof LivingEntity living) {
                living.knockback(0.5, Mth.sin(getYRot() * Mth.DEG_TO_RAD), -Mth.cos(getYRot() * Mth.DEG_TO_RAD));
            }
            causeFoodExhaustion(0.1F);
        }
    }

    @Override
    protected void onDeathDone() {
        // players stay in the level, dead, until they respawn
    }

    // ---- ticking ----
    @Override
    public void tick() {
        PlayerHooks.tickPre(this);
        super.tick();
        if (!level().isClientSide) awardStat(Stats.PLAY_TIME);
        if (!level().isClientSide && isAlive()) {
            foodData.tick(this);
            if (!isSpectator()) {
                for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                    if (!item.isRemoved()) item.playerTouch(this);
                }
            }
        }
        PlayerHooks.tickPost(this);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these two are saved; the game also stores the inventory, abilities, full food data
        // and experience.
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("foodLevel", foodData.getFoodLevel());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
        if (tag.contains("foodLevel")) foodData.setFoodLevel(tag.getInt("foodLevel"));
    }
}
