// Stand-in for Minecraft's Biome (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.biome;

/** A biome: here only its base temperature; its id and tags live on its holder. */
public class Biome {
    private final float temperature;

    public Biome(float temperature) { this.temperature = temperature; }

    public float getBaseTemperature() { return temperature; }
}
