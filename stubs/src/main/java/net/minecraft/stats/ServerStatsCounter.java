// Stand-in for Minecraft's ServerStatsCounter (not the real game): only what Unique Soul calls.
package net.minecraft.stats;

import java.io.File;

import net.minecraft.server.MinecraftServer;

/** A player's statistics on the server; kept in memory only. */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter(MinecraftServer server, File file) {
    }
}
