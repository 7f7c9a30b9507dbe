// Stand-in for Minecraft's BlockEntityRenderDispatcher (not the real game): only what Unique Soul calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
