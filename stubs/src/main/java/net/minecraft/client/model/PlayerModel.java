// Stand-in for Minecraft's PlayerModel (not the real game): only what Unique Soul calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
        if (slim) {
            rightArm.setPos(-5f, 2.5f, 0f);
            leftArm.setPos(5f, 2.5f, 0f);
        }
    }

    public boolean slim() {
        return slim;
    }
}
