// Stand-in for Minecraft's DimensionDataStorage (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name, kept in memory; {@link #saveAll} and {@link #load} let the host store it as NBT. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && stored.containsKey(name)) {
            data = factory.deserializer().apply(stored.get(name), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Every entry as its saved tag, by name. */
    public Map<String, CompoundTag> saveAll() {
        Map<String, CompoundTag> out = new HashMap<>(stored);
        cache.forEach((name, data) -> {
            out.put(name, data.save(new CompoundTag(), registries));
            data.setDirty(false);
        });
        return out;
    }

    /** Provides a saved tag, read when the name is first asked for. */
    public void load(String name, CompoundTag tag) { stored.put(name, tag); }
}
