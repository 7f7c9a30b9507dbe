// Stand-in for NeoForge's NetworkRegistry (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The payload table filled by PayloadRegistrar, and the in-process "connection": a payload sent one way is
 * encoded with its StreamCodec into a RegistryFriendlyByteBuf, decoded back and handed to the other side's
 * handler. Deliveries run in order; one sent from inside a handler runs after that handler returns.
 * The start may replace {@link #clientSender} (the ServerPlayer the client at the keyboard is) and
 * {@link #clientPlayerFor} (the client player that receives what the server sends to a ServerPlayer, or null).
 */
public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
    }

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new LinkedHashMap<>();
    private static final Queue<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;
    /** What the server sent to players whose client is not at the keyboard, kept until it is ({@link #arrived}). */
    private static final Map<java.util.UUID, java.util.List<CustomPacketPayload>> AWAY = new java.util.HashMap<>();
    /** What each player's client got, in order ({@link #replay}). */
    private static final Map<java.util.UUID, java.util.List<CustomPacketPayload>> GOT = new java.util.HashMap<>();

    /** The server-side player of the local client (default: the server's player with the client player's UUID). */
    public static Supplier<ServerPlayer> clientSender = () -> {
        Player local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return local == null || server == null ? null : server.getPlayerList().getPlayer(local.getUUID());
    };

    /** The client player that gets payloads sent to this ServerPlayer (default: the local player if same UUID). */
    public static Function<ServerPlayer, Player> clientPlayerFor = target -> {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(target.getUUID()) ? local : null;
    };

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void add(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
        Map<ResourceLocation, Entry<?>> table = direction == Direction.TO_SERVER ? TO_SERVER : TO_CLIENT;
        if (table.containsKey(type.id())) throw new IllegalArgumentException("Payload " + type.id() + " registered twice");
        table.put(type.id(), new Entry<>(type, codec, handler, version, optional));
    }

    public static Map<ResourceLocation, Entry<?>> table(Direction direction) {
        return Collections.unmodifiableMap(direction == Direction.TO_SERVER ? TO_SERVER : TO_CLIENT);
    }

    /** Whether a payload id is registered in either direction (a connection "has the channel"). */
    public static boolean hasChannel(ResourceLocation id) {
        return TO_SERVER.containsKey(id) || TO_CLIENT.containsKey(id);
    }

    /** Client to server: the handler runs with player() = the sending ServerPlayer. Dropped when there is none. */
    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> entry = entry(TO_SERVER, payload, "server");
        ServerPlayer sender = clientSender.get();
        if (sender == null) return;
        deliver(entry, payload, sender.registryAccess(), new Context(sender, true));
    }

    /** Server to a player's client: the handler runs with player() = that client's player. Dropped when no client. */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        Entry<?> entry = entry(TO_CLIENT, payload, "client");
        Player client = clientPlayerFor.apply(target);
        if (client == null) {
            AWAY.computeIfAbsent(target.getUUID(), k -> new java.util.ArrayList<>()).add(payload);
            return;
        }
        GOT.computeIfAbsent(target.getUUID(), k -> new java.util.ArrayList<>()).add(payload);
        deliver(entry, payload, target.registryAccess(), new Context(client, false));
    }

    /** The target's client is now at the keyboard: what was sent to it meanwhile arrives, in order. */
    public static void arrived(ServerPlayer target) {
        java.util.List<CustomPacketPayload> waiting = AWAY.remove(target.getUUID());
        if (waiting != null) waiting.forEach(p -> sendToPlayer(target, p));
    }

    /** The target's client is back at the keyboard of this one client: it gets again, in order, what it had got. */
    public static void replay(ServerPlayer target) {
        java.util.List<CustomPacketPayload> got = GOT.remove(target.getUUID());
        if (got != null) got.forEach(p -> sendToPlayer(target, p));
        flush();
    }

    /** Runs deliveries left waiting (e.g. after a handler threw). */
    public static void flush() {
        if (delivering) return;
        delivering = true;
        try {
            Runnable next;
            while ((next = PENDING.poll()) != null) next.run();
        } finally {
            delivering = false;
        }
    }

    private static Entry<?> entry(Map<ResourceLocation, Entry<?>> table, CustomPacketPayload payload, String side) {
        Entry<?> entry = table.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent to the " + side);
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, CustomPacketPayload payload,
            RegistryAccess access, Context context) {
        PENDING.add(() -> {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
            ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).encode(buf, (T) payload);
            T decoded = ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).decode(buf);
            entry.handler().handle(decoded, context);
        });
        if (!context.serverSide()) flush(); // the server reads what a client sends on its own turn: at the next flush
    }

    private record Context(Player player, boolean serverSide) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (serverSide) sendToPlayer((ServerPlayer) player, payload);
            else sendToServer(payload);
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
