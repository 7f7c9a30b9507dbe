// Stand-in for Minecraft's Position (not the real game): only what Unique Soul calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
