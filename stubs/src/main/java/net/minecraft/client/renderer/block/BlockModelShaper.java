// Stand-in for Minecraft's BlockModelShaper (not the real game): every block's particle icon is the whole-atlas sprite.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, 0f, 1f, 0f, 1f);

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        return sprite;
    }
}
