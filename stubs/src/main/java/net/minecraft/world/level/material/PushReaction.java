// Stand-in for Minecraft's PushReaction (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
