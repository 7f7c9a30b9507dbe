// Stand-in for Minecraft's HumanoidModel (not the real game): the body parts at their vanilla pivots.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head = new ModelPart(0f, 0f, 0f);
    public final ModelPart body = new ModelPart(0f, 0f, 0f);
    public final ModelPart rightArm = new ModelPart(-5f, 2f, 0f);
    public final ModelPart leftArm = new ModelPart(5f, 2f, 0f);
    public final ModelPart rightLeg = new ModelPart(-1.9f, 12f, 0f);
    public final ModelPart leftLeg = new ModelPart(1.9f, 12f, 0f);
}
