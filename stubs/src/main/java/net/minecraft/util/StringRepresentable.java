// Stand-in for Minecraft's StringRepresentable (not the real game): only what Unique Soul calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
