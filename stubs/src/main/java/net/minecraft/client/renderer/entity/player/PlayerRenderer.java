// Stand-in for Minecraft's PlayerRenderer (not the real game): only what Unique Soul calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        // Always the default Steve or Alex texture; the game returns the player's own skin.
        return ResourceLocation.fromNamespaceAndPath("minecraft",
            getModel().slim() ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
