/*
 * Turns a server player's vanilla statistics and advancement progress into plain string-keyed maps
 * and sets. stats groups the non-zero counters by the path of their stat type and then by their
 * full id. advancements returns the ids of completed advancements, skipping recipe unlocks.
 * playTicks reads the play-time counter, and the class holds no state.
 */
package dev.prirato.uniquesoul.player;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;

/**
 * Reads a player's vanilla statistics and advancements into the shapes the core
 * functions consume. Zero entries are dropped.
 */
public final class StatReader {

    private StatReader() {
    }

    /** {@code stat type path -> stat id string -> value}. */
    public static Map<String, Map<String, Long>> stats(ServerPlayer player) {
        Map<String, Map<String, Long>> result = new HashMap<>();
        // Walks the player's raw counter map, which holds only the stats that have been recorded
        // for this player.
        for (Object2IntMap.Entry<Stat<?>> e : player.getStats().stats.object2IntEntrySet()) {
            int value = e.getIntValue();
            if (value == 0) {
                continue;
            }
            Stat<?> stat = e.getKey();
            String type = typeName(stat.getType());
            String id = valueId(stat);
            // Stats whose type or value has no registry key are skipped.
            if (type == null || id == null) {
                continue;
            }
            // Example: a "mined" stat for minecraft:stone with value 12 becomes
            // result["mined"]["minecraft:stone"] = 12. The type keeps only its path, so its
            // namespace is dropped.
            result.computeIfAbsent(type, k -> new HashMap<>()).put(id, (long) value);
        }
        return result;
    }

    /** Completed advancements, recipe unlocks excluded. */
    public static Set<String> advancements(ServerPlayer player) {
        Set<String> done = new HashSet<>();
        // Checks every advancement the server knows of, not just those the player has started.
        for (AdvancementHolder holder : player.server.getAdvancements().getAllAdvancements()) {
            String id = holder.id().toString();
            // Recipe unlocks are told apart only by the substring ":recipes/" in their id.
            if (id.contains(":recipes/")) {
                continue;
            }
            if (player.getAdvancements().getOrStartProgress(holder).isDone()) {
                done.add(id);
            }
        }
        return done;
    }

    public static long playTicks(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
    }

    private static String typeName(StatType<?> type) {
        ResourceLocation key = BuiltInRegistries.STAT_TYPE.getKey(type);
        // Path only: types that share a path in different namespaces end up in the same inner map.
        return key == null ? null : key.getPath();
    }

    private static String valueId(Stat<?> stat) {
        Object value = stat.getValue();
        if (value instanceof ResourceLocation location) {
            // Custom stats hold their custom-stat id directly.
            return location.toString();
        }
        // Other stat types look their value up in the type's own registry; the raw cast is needed
        // because the value type is a wildcard.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ResourceLocation id = ((StatType) stat.getType()).getRegistry().getKey(value);
        return id == null ? null : id.toString();
    }
}
