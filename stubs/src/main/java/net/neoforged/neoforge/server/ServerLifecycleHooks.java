// Stand-in for NeoForge's ServerLifecycleHooks (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server: the start calls {@link #handleServerAboutToStart} when its world starts. */
public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
