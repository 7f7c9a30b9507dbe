// Stand-in for NeoForge's IKeyConflictContext (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
