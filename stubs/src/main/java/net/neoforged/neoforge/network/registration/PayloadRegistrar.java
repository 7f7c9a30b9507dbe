// Stand-in for NeoForge's PayloadRegistrar (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Puts the mod's play payloads and their handlers into the {@link NetworkRegistry} table. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String newVersion) {
        return new PayloadRegistrar(newVersion, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        // The version and optional flag only go into the table. Nothing in this stub compares them
        // with the other side, while NeoForge checks them when a connection is set up.
        NetworkRegistry.add(NetworkRegistry.Direction.TO_SERVER, type, reader, handler, version, optional);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.add(NetworkRegistry.Direction.TO_CLIENT, type, reader, handler, version, optional);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        playToServer(type, reader, handler);
        return playToClient(type, reader, handler);
    }
}
