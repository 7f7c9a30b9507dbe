// Stand-in for Minecraft's BlockRenderDispatcher (not the real game): only what Unique Soul calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return shaper;
    }
}
