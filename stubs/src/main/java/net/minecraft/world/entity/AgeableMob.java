// Stand-in for Minecraft's AgeableMob (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    /**
     * Only stores it; the game also syncs the baby flag.
     */
    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return age < 0; }
}
