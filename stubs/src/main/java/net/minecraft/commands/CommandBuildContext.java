// Stand-in for Minecraft's CommandBuildContext (not the real game): only what Unique Soul calls.
package net.minecraft.commands;

/** What argument types may look up while commands are built (nothing the mod's arguments need here). */
public interface CommandBuildContext {
}
