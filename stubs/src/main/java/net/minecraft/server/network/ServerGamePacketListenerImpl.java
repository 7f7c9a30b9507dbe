// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real game): only what Unique Soul calls.
package net.minecraft.server.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The player's connection: in this process the client sits on the same side, so every channel is open. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public boolean hasChannel(ResourceLocation payloadId) { return true; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public MinecraftServer getServer() { return server; }
}
