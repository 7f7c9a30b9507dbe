// Stand-in for NeoForge's IPayloadContext (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the packet it handles. */
public interface IPayloadContext {
    /** The sending ServerPlayer on the server side, the client's own player on the client side. */
    Player player();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    /** Handlers already run on the game thread here, so the work runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
