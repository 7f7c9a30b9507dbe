// Stand-in for Minecraft's LivingEntityRenderer (not the real game): runs its layers in the entity's pose, draws nothing itself.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        // Neither rotates the body nor draws the model; the game does both before it runs the
        // layers.
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        float age = entity.tickCount + partialTick;
        for (RenderLayer<T, M> layer : layers) {
            // Limb swing, its amount and head yaw are passed as 0; the game passes the entity's
            // walk animation and its head yaw relative to the body.
            layer.render(pose, buffers, packedLight, entity, 0f, 0f, partialTick, age, 0f, entity.getXRot());
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
