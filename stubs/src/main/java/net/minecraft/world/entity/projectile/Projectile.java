// Stand-in for Minecraft's Projectile (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        // Only players are found by UUID here; the game's server side looks up any entity.
        return ownerUUID == null ? null : level().getPlayerByUUID(ownerUUID);
    }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        setPos(position().add(getDeltaMovement()));
    }

    /** Hitting something: listeners of the impact event may cancel it; otherwise {@link #onHit} runs. */
    public void hitTargetOrDeflectSelf(HitResult hit) {
        if (ProjectileHooks.impact(this, hit)) return;
        onHit(hit);
    }

    /**
     * Empty here; the game sends entity and block hits to onHitEntity and onHitBlock.
     */
    protected void onHit(HitResult hit) {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }
}
