// Stand-in for Minecraft's OwnableEntity (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    LivingEntity getOwner();
}
