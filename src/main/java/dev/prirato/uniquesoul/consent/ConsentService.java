/*
 * Keeps player-to-player consent in memory: invite() checks the pair and stores at most one
 * pending invite per target, and answer(), tick() or end() removes it. An accepted alliance invite
 * adds an order-independent pair key to the alliance set. allied(), hasAlliance() and partners()
 * read that set, and revoke() and end() shrink it. Other code learns of changes only through the
 * public callback fields, which start as no-ops and can be replaced. All state sits in
 * unsynchronized static collections shared by every call until clear().
 */
package dev.prirato.uniquesoul.consent;

import dev.prirato.uniquesoul.core.SoulConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Взаимное согласие между игроками: союз и отражение душевного состояния.
 * Союз в любой момент отзывается любой из сторон.
 *
 * <p>Контракт: {@link #invite} создаёт запрос с таймаутом, {@link #answer} его
 * рассматривает. Все записи хранятся только в памяти.
 */
public final class ConsentService {
    private ConsentService() {}

    public enum Purpose {
        /** Союз между игроками. */
        ALLIANCE,
        /** Доступ к душевному состоянию владельца. */
        MIRROR
    }

    /** Запрос, ждущий ответа цели. */
    public record Invite(UUID from, String fromName, UUID to, Purpose purpose,
                         long expiresAt) {}

    /** Наибольшая дальность между игроками при выдаче запроса. */
    public static final double INVITE_RANGE = 16.0;
    /** Дальность, в пределах которой союз действует. */
    public static final double ALLIANCE_RANGE = 48.0;

    /**
     * Pending invites keyed by target UUID, so a new invite to a target replaces any earlier one,
     * even one from a different sender.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /**
     * Pair keys built by key(); insertion order is kept, so partners() lists partners in the order
     * alliances were formed.
     */
    private static final Set<String> ALLIANCES = new LinkedHashSet<>();

    public static Consumer<Invite> onInviteSent = i -> {};
    /** Отражение дано: запросивший и владелец. */
    public static BiConsumer<ServerPlayer, ServerPlayer> onMirrorGranted = (a, b) -> {};
    /** Изменились союзы игрока. */
    public static Consumer<ServerPlayer> onChanged = p -> {};
    /** Союзник игрока погиб в бою. */
    public static Consumer<ServerPlayer> onAllyLostInCombat = p -> {};

    /** Ключ пары не зависит от порядка игроков. */
    private static String key(UUID a, UUID b) {
        // The smaller UUID always goes first, so key(a, b) and key(b, a) give the same "x|y"
        // string; partners() splits on that "|" to recover both halves.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Союз с проверкой мира и дальности. */
    public static boolean allied(Player a, Player b) {
        // A player is never allied with the same player object.
        if (a == null || b == null || a == b) return false;
        // The stored pair alone is not enough: both players must share a level and be at most 48
        // blocks apart, so a pair 50 blocks apart gets false while the alliance still exists.
        return ALLIANCES.contains(key(a.getUUID(), b.getUUID()))
                && a.level() == b.level()
                && a.distanceTo(b) <= ALLIANCE_RANGE;
    }

    /** Союз без проверки дальности. */
    public static boolean hasAlliance(UUID a, UUID b) {
        return ALLIANCES.contains(key(a, b));
    }

    public static List<UUID> partners(UUID player) {
        List<UUID> out = new ArrayList<>();
        for (String k : ALLIANCES) {
            // Each key holds two UUID halves; whichever half matches the player as a string, the
            // other half is returned, and a player with no alliances gets an empty list.
            String[] ab = k.split("\\|");
            if (ab[0].equals(player.toString())) out.add(UUID.fromString(ab[1]));
            else if (ab[1].equals(player.toString())) out.add(UUID.fromString(ab[0]));
        }
        return out;
    }

    // --- запросы ---

    /** null означает успех; иначе ключ сообщения об ошибке. */
    public static String invite(ServerPlayer from, ServerPlayer to, Purpose purpose) {
        // Checks run in order, and the first failing one decides the returned key.
        if (from == to) return "consent_self";
        if (from.level() != to.level() || from.distanceTo(to) > INVITE_RANGE) return "consent_far";
        // Only alliances are checked for duplicates; a mirror invite can be sent again after being
        // granted.
        if (purpose == Purpose.ALLIANCE && hasAlliance(from.getUUID(), to.getUUID())) return "consent_exists";
        Invite existing = INVITES.get(to.getUUID());
        // Only a repeat from the same sender is refused; another sender's pending invite is
        // overwritten below.
        if (existing != null && existing.from().equals(from.getUUID())) return "consent_pending";
        // Expiry is in overworld game ticks at 20 per second, e.g. a 30-second timeout at game
        // time 1000 expires at 1600; tick() compares against the same clock.
        long expires = from.server.overworld().getGameTime()
                + SoulConfig.CONSENT_TIMEOUT_SECONDS.get() * 20L;
        Invite inv = new Invite(from.getUUID(), from.getGameProfile().getName(), to.getUUID(),
                purpose, expires);
        INVITES.put(to.getUUID(), inv);
        // The callback runs only after the invite is stored.
        onInviteSent.accept(inv);
        return null;
    }

    public static Invite pendingFor(UUID target) {
        return INVITES.get(target);
    }

    public static void answer(ServerPlayer target, UUID from, boolean accept) {
        Invite inv = INVITES.get(target.getUUID());
        // An answer naming a different sender, or arriving after the invite was replaced or
        // expired, does nothing.
        if (inv == null || !inv.from().equals(from)) return;
        // The invite is consumed before the inviter lookup, so it is gone even when the inviter
        // has left.
        INVITES.remove(target.getUUID());
        ServerPlayer inviter = target.server.getPlayerList().getPlayer(from);
        if (!accept) {
            if (inviter != null) {
                inviter.sendSystemMessage(Component.translatable("uniquesoul.consent.declined",
                        target.getDisplayName()));
            }
            return;
        }
        // Accepting while the inviter is offline forms no alliance and sends nothing.
        if (inviter == null) return;
        if (inv.purpose() == Purpose.ALLIANCE) {
            ALLIANCES.add(key(from, target.getUUID()));
            inviter.sendSystemMessage(Component.translatable("uniquesoul.consent.accepted",
                    target.getDisplayName()));
            target.sendSystemMessage(Component.translatable("uniquesoul.consent.accepted",
                    inviter.getDisplayName()));
            onChanged.accept(inviter);
            onChanged.accept(target);
        } else {
            // A mirror grant stores nothing here; only the callback acts on it.
            onMirrorGranted.accept(inviter, target);
        }
    }

    /** Односторонний отзыв союза. */
    public static void revoke(ServerPlayer player, UUID partner) {
        // remove() is true only when the alliance existed, so messages and callbacks fire only for
        // a real change.
        if (ALLIANCES.remove(key(player.getUUID(), partner))) {
            player.sendSystemMessage(Component.translatable("uniquesoul.consent.revoked"));
            ServerPlayer other = player.server.getPlayerList().getPlayer(partner);
            if (other != null) {
                other.sendSystemMessage(Component.translatable("uniquesoul.consent.revoked_by",
                        player.getDisplayName()));
                onChanged.accept(other);
            }
            onChanged.accept(player);
        }
    }

    /** Все союзы игрока рушатся, запрос к нему снимается. */
    public static void end(ServerPlayer player, boolean diedInCombat) {
        // Only the invite addressed to this player is dropped; invites the player sent stay until
        // answered or expired.
        INVITES.remove(player.getUUID());
        // partners() builds a separate list, so removing from ALLIANCES inside this loop does not
        // disturb the iteration.
        for (UUID p : partners(player.getUUID())) {
            ALLIANCES.remove(key(player.getUUID(), p));
            ServerPlayer other = player.server.getPlayerList().getPlayer(p);
            // Offline partners lose the alliance silently and trigger no callbacks.
            if (other != null) {
                other.sendSystemMessage(Component.translatable("uniquesoul.consent.ended",
                        player.getDisplayName()));
                if (diedInCombat) onAllyLostInCombat.accept(other);
                onChanged.accept(other);
            }
        }
    }

    // --- поддержание ---

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Removing through the iterator lets expired entries be dropped while walking the map.
        Iterator<Invite> it = INVITES.values().iterator();
        while (it.hasNext()) {
            Invite inv = it.next();
            // Expiry is inclusive: an invite expiring at 1600 is removed on the tick where game
            // time reaches 1600.
            if (now >= inv.expiresAt()) {
                it.remove();
                ServerPlayer inviter = server.getPlayerList().getPlayer(inv.from());
                ServerPlayer target = server.getPlayerList().getPlayer(inv.to());
                if (inviter != null) {
                    inviter.sendSystemMessage(Component.translatable("uniquesoul.consent.timeout",
                            target != null ? target.getDisplayName()
                                    : Component.literal("?")));
                }
            }
        }
    }

    /** Сбрасывает все запросы и союзы. */
    public static void clear() {
        INVITES.clear();
        ALLIANCES.clear();
    }
}
