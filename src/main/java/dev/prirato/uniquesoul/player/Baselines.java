/*
 * Keeps one snapshot of stats and play time per player UUID in saved data held by the overworld's
 * data storage. Callers get the shared instance through get, read with entry, and change it with
 * put and remove, which mark it dirty so it gets written. save and load use one NBT layout: each
 * UUID string maps to a "stats" compound (stat → object → long) and a "play" long.
 */
package dev.prirato.uniquesoul.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player snapshot of vanilla player stats and play time, stored as a global
 * SavedData keyed by UUID.
 */
public final class Baselines extends SavedData {
    /**
     * Storage name the data is loaded from and saved under; renaming it leaves earlier saved
     * snapshots unread.
     */
    private static final String NAME = "uniquesoul_baselines";

    /** STATISTIC-id → (object-id → value), e.g. mined → {minecraft:stone → 540}. */
    public record Entry(Map<String, Map<String, Long>> stats, long playTicks) {}

    private final Map<UUID, Entry> entries = new HashMap<>();

    public static Baselines get(MinecraftServer server) {
        // Creates the data through load if saved data exists, otherwise empty; later calls return
        // the same cached instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Baselines::new, Baselines::load, null), NAME);
    }

    /**
     * Returns null when no snapshot is stored for the UUID.
     */
    public Entry entry(UUID id) { return entries.get(id); }

    public void put(UUID id, Entry entry) {
        entries.put(id, entry);
        // Replaces any earlier snapshot, and marking dirty is what gets the change written.
        setDirty();
    }

    public void remove(UUID id) {
        // Marks dirty only when something was removed, so an unknown UUID causes no write.
        if (entries.remove(id) != null) setDirty();
    }

    private static Baselines load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        Baselines result = new Baselines();
        for (String uuid : tag.getAllKeys()) {
            CompoundTag entryTag = tag.getCompound(uuid);
            Map<String, Map<String, Long>> stats = new HashMap<>();
            // A missing "stats" tag reads as empty, giving an entry with no stats.
            CompoundTag statsTag = entryTag.getCompound("stats");
            for (String stat : statsTag.getAllKeys()) {
                CompoundTag objects = statsTag.getCompound(stat);
                Map<String, Long> values = new HashMap<>();
                for (String object : objects.getAllKeys()) {
                    values.put(object, objects.getLong(object));
                }
                stats.put(stat, values);
            }
            // Keys that are not valid UUIDs are skipped without stopping the other entries from
            // loading; a missing "play" reads as 0.
            try {
                result.entries.put(UUID.fromString(uuid),
                        new Entry(stats, entryTag.getLong("play")));
            } catch (IllegalArgumentException ignored) { }
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        // Writes the nested layout load reads back, e.g. {mined → {minecraft:stone → 540}} under
        // "stats".
        entries.forEach((uuid, entry) -> {
            CompoundTag entryTag = new CompoundTag();
            CompoundTag statsTag = new CompoundTag();
            entry.stats().forEach((stat, values) -> {
                CompoundTag objects = new CompoundTag();
                values.forEach(objects::putLong);
                statsTag.put(stat, objects);
            });
            entryTag.put("stats", statsTag);
            entryTag.putLong("play", entry.playTicks());
            tag.put(uuid.toString(), entryTag);
        });
        return tag;
    }
}
