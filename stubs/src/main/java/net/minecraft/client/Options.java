// Stand-in for Minecraft's Options (not the real game): only what Unique Soul calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
