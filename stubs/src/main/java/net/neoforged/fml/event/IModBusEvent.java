// Stand-in for NeoForge's IModBusEvent (not the real loader): only what Unique Soul calls.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus. */
public interface IModBusEvent {
}
