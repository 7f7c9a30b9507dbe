// Stand-in for Minecraft's TextureSheetParticle (not the real game): only what Unique Soul calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Unlike Minecraft, this stub lacks pickSprite and setSpriteFromAge, so only setSprite assigns a
 * sprite.
 */
public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

}
