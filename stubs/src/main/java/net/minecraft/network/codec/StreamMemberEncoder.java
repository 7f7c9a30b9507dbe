// Stand-in for Minecraft's StreamMemberEncoder (not the real game): only what Unique Soul calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
