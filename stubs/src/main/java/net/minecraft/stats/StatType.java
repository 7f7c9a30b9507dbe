// Stand-in for Minecraft's StatType (not the real game): only what Unique Soul calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class StatType<T> implements Iterable<Stat<T>> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    private final Component displayName;

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
        this.displayName = displayName;
    }

    public boolean contains(T value) {
        return map.containsKey(value);
    }

    public synchronized Stat<T> get(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    @Override
    public Iterator<Stat<T>> iterator() {
        return map.values().iterator();
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.STAT_TYPE.getKey(this));
    }
}
