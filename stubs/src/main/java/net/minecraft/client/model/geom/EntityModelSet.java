// Stand-in for Minecraft's EntityModelSet (not the real game): only what Unique Soul calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
