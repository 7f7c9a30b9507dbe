// Stand-in for Minecraft's CollisionContext (not the real game): only what Unique Soul calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    /** The entity asking, or null. */
    Entity entity();

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity entity) { return () -> entity; }
}
