// Stand-in for Minecraft's EntityModel (not the real game): only what Unique Soul calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
