/*
 * Accumulates cast counters from the first recorded cast onward, and report() turns them into text
 * lines together with a fresh count of awakened souls among online players. cast() adds to the
 * counters and sets the start tick on its first call, and reset() zeroes everything. All three
 * methods synchronize on the class, so counters and start tick are read and changed together.
 */
package dev.prirato.uniquesoul.core;

import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Телеметрия баланса: сколько приёмов и каких (обычные против предельных и кооперативных),
 * средняя перезарядка и состав пробуждённых душ онлайн.
 */
public final class BalanceStats {
    private BalanceStats() {}

    private static long casts;
    private static long ultimates;
    private static long coop;
    /**
     * Sum of the cooldowns passed to cast(), divided by casts for the average in report().
     */
    private static long cooldownTicks;
    /**
     * -1 means no cast since startup or the last reset.
     */
    private static long startTick = -1;

    public static synchronized void cast(long gameTime, int cooldown, boolean ultimate, boolean shared) {
        if (startTick < 0) startTick = gameTime;
        casts++;
        cooldownTicks += cooldown;
        if (ultimate) ultimates++;
        if (shared) coop++;
    }

    public static synchronized void reset() {
        casts = ultimates = coop = cooldownTicks = 0;
        startTick = -1;
    }

    /** Текущий состав онлайна: формы, принципы, средний откат основного приёма. */
    public static synchronized List<String> report(MinecraftServer server) {
        Map<String, Integer> forms = new TreeMap<>();
        Map<String, Integer> principles = new TreeMap<>();
        int souls = 0;
        double primaryCooldown = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            SoulData data = SoulService.data(p);
            // Players not awakened, or with no cached spec, are skipped and do not count as souls.
            SoulSpec spec = data.isAwakened() ? SoulSpecCache.get(data) : null;
            if (spec == null) continue;
            souls++;
            forms.merge(spec.formKind(), 1, Integer::sum);
            principles.merge(spec.principle().id(), 1, Integer::sum);
            primaryCooldown += spec.primary().cooldownTicks() / 20.0;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Пробуждённых душ онлайн: " + souls + " из " + server.getPlayerCount());
        lines.add("Формы: " + share(forms, souls));
        lines.add("Принципы: " + share(principles, souls));
        long now = server.overworld().getGameTime();
        // Elapsed ticks over 72000 (20 ticks times 3600 seconds), at least 1 tick; e.g. 36000
        // ticks is 0.5 hours, so 3 ultimates read as 6.0 per hour. Before any cast the rate is 0.
        double hours = startTick < 0 ? 0 : Math.max(1, now - startTick) / 72000.0;
        lines.add(String.format(Locale.ROOT,
                "Приёмов: %d · Предельных: %d (%.1f%%, %.1f в час) · кооперативных: %d",
                casts, ultimates, casts == 0 ? 0 : 100.0 * ultimates / casts,
                hours == 0 ? 0 : ultimates / hours, coop));
        lines.add(String.format(Locale.ROOT,
                "Средняя перезарядка: заданная %.1f с, основного приёма у душ онлайн %.1f с",
                casts == 0 ? 0 : cooldownTicks / 20.0 / casts,
                souls == 0 ? 0 : primaryCooldown / souls));
        return lines;
    }

    private static String share(Map<String, Integer> counts, int total) {
        // A dash is shown when no online player has an awakened soul.
        if (total == 0) return "—";
        StringBuilder b = new StringBuilder();
        // Sorted by count, highest first; equal counts keep the TreeMap's alphabetical order
        // because the sort is stable. Each percentage is rounded on its own, so three entries of 1
        // out of 3 show 33% each and sum to 99.
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> {
                    if (!b.isEmpty()) b.append(", ");
                    b.append(e.getKey()).append(' ').append(Math.round(100.0 * e.getValue() / total)).append('%');
                });
        return b.toString();
    }
}
