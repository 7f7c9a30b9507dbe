// Stand-in for Minecraft's Mob (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Keeps a mob's target through the change-target event; unlike the game's Mob, it saves only
 * health and NoAI.
 */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        LivingEntity[] changed = StandInHooks.changeTarget(this, target);
        if (changed != null) this.target = changed[0];
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }

    @Override
    public void aiStep() {
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.getBoolean("NoAI");
    }
}
