// Stand-in for NeoForge's IPayloadHandler (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
