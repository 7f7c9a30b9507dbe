// Stand-in for Minecraft's TextureAtlas (not the real game): only what Unique Soul calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");
}
