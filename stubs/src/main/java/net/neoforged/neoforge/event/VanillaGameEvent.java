// Stand-in for NeoForge's VanillaGameEvent (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a vanilla game event (a vibration: step, block change, ...) happens at a position. */
public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Vec3 position;
    private final Entity cause;

    public VanillaGameEvent(Level level, Vec3 position, Entity cause) {
        this.level = level;
        this.position = position;
        this.cause = cause;
    }

    public Level getLevel() {
        return level;
    }

    /** The entity that caused the event, or null. */
    public Entity getCause() {
        return cause;
    }

    public Vec3 getEventPosition() {
        return position;
    }
}
