// Stand-in for Mojang's RenderSystem (not the real game): only what Unique Soul calls; there is no GPU, so nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void setShader(Supplier<ShaderInstance> supplier) {}

    public static void runAsFancy(Runnable action) {
        action.run();
    }
}
