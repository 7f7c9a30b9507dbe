// Stand-in for Minecraft's EntityRenderDispatcher (not the real game): hands an entity to the renderer made for its type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** Renderers by entity type, made from the registered providers. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    /** Player renderers by skin model. */
    public final Map<PlayerSkin.Model, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();
    private boolean shouldRenderShadow = true;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            // Every player gets the wide renderer; the game picks by the player's skin model, so
            // slim-skinned players get the slim renderer.
            return (EntityRenderer<? super T>) playerRenderers.get(PlayerSkin.Model.WIDE);
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        // Draws no shadow or fire and applies no render offset, even when shouldRenderShadow is
        // true; the game draws these around the renderer's output.
        renderer.render(entity, rotationYaw, partialTicks, pose, buffers, packedLight);
        pose.popPose();
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public boolean shouldRenderShadow() {
        return shouldRenderShadow;
    }
}
