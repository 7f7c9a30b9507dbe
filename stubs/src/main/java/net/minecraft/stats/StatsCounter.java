// Stand-in for Minecraft's StatsCounter (not the real game): only what Unique Soul calls.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    /** Public here as the mod's access transformer makes it. */
    public final Object2IntMap<Stat<?>> stats = Object2IntMaps.synchronize(new Object2IntOpenHashMap<>());

    public StatsCounter() {
        stats.defaultReturnValue(0);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        int value = (int) Math.min((long) getValue(stat) + (long) amount, Integer.MAX_VALUE);
        setValue(player, stat, value);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return type.contains(value) ? getValue(type.get(value)) : 0;
    }

    public int getValue(Stat<?> stat) {
        return stats.getInt(stat);
    }
}
