// Stand-in for Minecraft's Enemy (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
