/*
 * Holds everything the mod persists for one player: the core seed and first join, named counters,
 * a capped moment log with per-id counts, capped snapshots, the awakening stage and spec, names,
 * look presets, cooldowns, and nested GrowthData and WorldData. save writes all of it into one
 * CompoundTag with a "version" key. load first passes the stored tag through the shared migration
 * chain; a null result marks a newer format, and then the raw tag is kept and save hands back a
 * copy of it. Setters copy incoming tags and arrays, while the collection getters return the live
 * collections. cachedSpec holds a decoded spec and is dropped whenever the spec is replaced or
 * reloaded.
 */
package dev.prirato.uniquesoul.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.UnknownNullability;
import org.slf4j.Logger;

/**
 * Everything the mod remembers about a player. Pure data: gameplay logic lives in
 * {@code SoulService}. Older save formats are upgraded through {@link SoulDataMigrations}.
 */
public final class SoulData implements INBTSerializable<CompoundTag> {

    /** Current save format; {@link SoulDataMigrations} lifts older saves up to it. */
    public static final int VERSION = 3;
    /** Number of saved look presets. */
    public static final int PRESETS = 3;
    /**
     * Cap on the moment log; addMoment drops the oldest records beyond it, while momentCounts
     * keeps counting every id ever added.
     */
    public static final int MAX_MOMENTS = 256;
    /**
     * Cap on retained snapshots; addSnapshot evicts from the head.
     */
    public static final int MAX_SNAPSHOTS = 20;
    /**
     * Cap on past names; rename drops the oldest beyond it.
     */
    public static final int MAX_NAME_HISTORY = 32;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static, so every instance shares it; load uses whichever chain is set when it runs, and
     * setMigrationsForTesting swaps it for all of them.
     */
    private static SoulDataMigrations migrations = SoulDataMigrations.standard();

    // The sign
    private boolean hasCore;
    /**
     * Set only by createCore, together with firstJoinGameTime and innateDeviation.
     */
    private long seed;
    private long firstJoinGameTime;
    private boolean innateDeviation;

    private final Map<String, Long> trackers = new HashMap<>();
    /**
     * Oldest first; kept separate from momentCounts so hasMoment still answers for ids whose
     * records were evicted.
     */
    private final List<MomentRecord> moments = new ArrayList<>();
    private final Map<String, Integer> momentCounts = new HashMap<>();
    /**
     * Oldest snapshot at the head, newest at the tail.
     */
    private final Deque<Snapshot> snapshots = new ArrayDeque<>();
    /**
     * Play ticks of the most recently added snapshot; saved on its own, so it survives even after
     * that snapshot is evicted.
     */
    private long lastSnapshotPlayTicks;

    public record MomentRecord(String id, long gameTime) {
    }

    // The awakening
    private Stage stage = Stage.NONE;
    /**
     * Null until awaken or replaceSpec; isAwakened also requires it to be non-null.
     */
    private CompoundTag soulSpec;
    /**
     * Transient and never written by save; set back to null by awaken, replaceSpec and load, so a
     * decoded form of an older spec is not reused.
     */
    private transient Object cachedSpec;
    private long awakenedGameTime;
    private String firstName = "";
    private String currentName = "";
    private final List<String> nameHistory = new ArrayList<>();
    private final Map<String, String> abilityNames = new LinkedHashMap<>();
    private int[] palette = new int[0];
    /**
     * Absolute game time at which each keyed cooldown ends; a missing key reads as 0.
     */
    private final Map<String, Long> cooldownEnds = new HashMap<>();
    private long itemSummonId;

    /**
     * Declaration order matters, because atLeast compares ordinals; saves store the constant's
     * name, so a renamed constant loads back as NONE.
     */
    public enum Stage {
        NONE,
        SIGN,
        SEARCH,
        AWAKENED,
        MASTERY,
        AWARENESS;

        /**
         * Example: AWAKENED.atLeast(SIGN) is true, since ordinal 3 is at least ordinal 1.
         */
        public boolean atLeast(Stage other) {
            return ordinal() >= other.ordinal();
        }
    }

    /** The active look override and the saved look presets. */
    private CompoundTag lookOverride = new CompoundTag();
    /**
     * A null slot means empty; save writes it as an empty compound, and load turns an empty
     * compound back into null.
     */
    private final CompoundTag[] presets = new CompoundTag[PRESETS];

    private final GrowthData growth = new GrowthData();

    private final WorldData world = new WorldData();

    public GrowthData growth() {
        return growth;
    }

    public WorldData world() {
        return world;
    }

    /** Sets the stage directly. */
    public void setStage(Stage stage) {
        // No checks are made; setting AWAKENED without a spec still leaves isAwakened false.
        this.stage = stage;
    }

    // ---- The sign ----

    public boolean hasCore() {
        return hasCore;
    }

    /**
     * Overwrites any earlier core values without checking hasCore.
     */
    public void createCore(long seed, long gameTime, boolean innateDeviation) {
        this.hasCore = true;
        this.seed = seed;
        this.firstJoinGameTime = gameTime;
        this.innateDeviation = innateDeviation;
    }

    public long seed() {
        return seed;
    }

    public long firstJoinGameTime() {
        return firstJoinGameTime;
    }

    public boolean innateDeviation() {
        return innateDeviation;
    }

    /**
     * Whether this record was written by a newer save format; the sign never runs on
     * it and it round-trips untouched.
     */
    public boolean isPreservedFuture() {
        return preservedFuture != null;
    }

    public Map<String, Long> trackers() {
        return trackers;
    }

    public void addTracker(String key, long amount) {
        // Zero amounts create no key, but a sum that reaches zero stays: addTracker("x", 5) then
        // addTracker("x", -5) leaves "x" mapped to 0.
        if (amount != 0) {
            trackers.merge(key, amount, Long::sum);
        }
    }

    public void setTracker(String key, long value) {
        trackers.put(key, value);
    }

    public List<MomentRecord> moments() {
        return moments;
    }

    public Map<String, Integer> momentCounts() {
        return momentCounts;
    }

    public boolean hasMoment(String id) {
        return momentCounts.containsKey(id);
    }

    public void addMoment(String id, long gameTime) {
        // Growth counts the moment only if the player is already awakened when it is added.
        if (isAwakened()) {
            growth.momentsAfterAwakening++;
        }
        momentCounts.merge(id, 1, Integer::sum);
        moments.add(new MomentRecord(id, gameTime));
        // Example: the 257th add removes the first record, so the log holds the newest 256.
        while (moments.size() > MAX_MOMENTS) {
            moments.removeFirst();
        }
    }

    public Deque<Snapshot> snapshots() {
        return snapshots;
    }

    public void addSnapshot(Snapshot snapshot) {
        snapshots.addLast(snapshot);
        while (snapshots.size() > MAX_SNAPSHOTS) {
            snapshots.removeFirst();
        }
        // Taken from the snapshot just added, even if the cap has already evicted older ones.
        this.lastSnapshotPlayTicks = snapshot.playTicks();
    }

    public long lastSnapshotPlayTicks() {
        return lastSnapshotPlayTicks;
    }

    // ---- The awakening ----

    public Stage stage() {
        return stage;
    }

    public boolean isAwakened() {
        // A stage of AWAKENED or later without a spec tag, as setStage can leave it, does not
        // count.
        return stage.atLeast(Stage.AWAKENED) && soulSpec != null;
    }

    public CompoundTag soulSpecTag() {
        return soulSpec;
    }

    /** The decoded form stashed by {@link SoulSpecCache}. */
    public Object cachedSpec() {
        return cachedSpec;
    }

    public void setCachedSpec(Object spec) {
        this.cachedSpec = spec;
    }

    /**
     * Resets the names, name history, ability names, palette, look override and presets.
     * Cooldowns, itemSummonId, trackers, moments, growth and world data are left as they are.
     */
    public void awaken(CompoundTag spec, long gameTime, String suggestedName) {
        this.cachedSpec = null;
        // Copied, so later edits to the caller's tag do not reach the stored spec.
        this.soulSpec = spec.copy();
        this.stage = Stage.AWAKENED;
        this.awakenedGameTime = gameTime;
        this.firstName = suggestedName;
        this.currentName = suggestedName;
        this.nameHistory.clear();
        this.abilityNames.clear();
        this.palette = new int[0];
        this.lookOverride = new CompoundTag();
        Arrays.fill(this.presets, null);
    }

    /** Replaces the form; presets and palette are untouched. */
    public void replaceSpec(CompoundTag spec) {
        this.cachedSpec = null;
        this.soulSpec = spec.copy();
    }

    public CompoundTag lookOverride() {
        return lookOverride;
    }

    public void setLookOverride(CompoundTag look) {
        this.lookOverride = look.copy();
    }

    /** Preset slot {@code index} (0..{@link #PRESETS} - 1); null while empty. */
    public CompoundTag preset(int index) {
        // An index outside 0..PRESETS - 1 throws ArrayIndexOutOfBoundsException.
        return presets[index];
    }

    public void setPreset(int index, CompoundTag look) {
        // Passing null empties the slot; otherwise a copy is stored.
        presets[index] = look == null ? null : look.copy();
    }

    public long awakenedGameTime() {
        return awakenedGameTime;
    }

    public String firstName() {
        return firstName;
    }

    public String currentName() {
        return currentName;
    }

    public List<String> nameHistory() {
        return nameHistory;
    }

    /** Rename; the old name goes to the history. */
    public void rename(String name, boolean firstChoice) {
        // A first choice also replaces firstName and adds nothing to the history. Otherwise the
        // old name is pushed only if it is non-empty and different: with current "A", rename("B",
        // false) gives history [A], and repeating it adds nothing.
        if (firstChoice) {
            this.firstName = name;
        } else if (!currentName.isEmpty() && !currentName.equals(name)) {
            nameHistory.add(currentName);
            while (nameHistory.size() > MAX_NAME_HISTORY) {
                nameHistory.removeFirst();
            }
        }
        this.currentName = name;
    }

    public Map<String, String> abilityNames() {
        return abilityNames;
    }

    public int[] palette() {
        return palette;
    }

    public void setPalette(int[] palette) {
        // Cloned on the way in, but palette() returns the live array.
        this.palette = palette.clone();
    }

    public long cooldownEnd(String key) {
        return cooldownEnds.getOrDefault(key, 0L);
    }

    public void setCooldownEnd(String key, long gameTime) {
        cooldownEnds.put(key, gameTime);
    }

    public long itemSummonId() {
        return itemSummonId;
    }

    public void setItemSummonId(long id) {
        this.itemSummonId = id;
    }

    public Map<String, Long> cooldownEnds() {
        return cooldownEnds;
    }

    /** Test seam: swap the migration chain. */
    public static void setMigrationsForTesting(SoulDataMigrations replacement) {
        // Static, so it affects every instance, including ones already created.
        migrations = replacement;
    }

    @Override
    public @UnknownNullability CompoundTag serializeNBT(HolderLookup.Provider provider) {
        // The provider is ignored; the format depends only on this object.
        return save();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        load(tag);
    }

    public CompoundTag save() {
        // A record from a newer format is returned exactly as it was loaded, and any in-memory
        // changes made since are not written.
        if (preservedFuture != null) {
            return preservedFuture.copy();
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);

        tag.putBoolean("has_core", hasCore);
        tag.putLong("seed", seed);
        tag.putLong("first_join", firstJoinGameTime);
        tag.putBoolean("innate_deviation", innateDeviation);

        CompoundTag trackerTag = new CompoundTag();
        trackers.forEach(trackerTag::putLong);
        tag.put("trackers", trackerTag);

        // Moments are stored as three parallel arrays: the distinct ids, a per-moment index into
        // them, and the times. Example: (a,10),(b,20),(a,30) gives ids [a,b], index [0,1,0], times
        // [10,20,30].
        List<String> ids = new ArrayList<>();
        int[] index = new int[moments.size()];
        long[] times = new long[moments.size()];
        for (int i = 0; i < moments.size(); i++) {
            MomentRecord m = moments.get(i);
            int at = ids.indexOf(m.id());
            if (at < 0) {
                at = ids.size();
                ids.add(m.id());
            }
            index[i] = at;
            times[i] = m.gameTime();
        }
        ListTag idList = new ListTag();
        ids.forEach(id -> idList.add(StringTag.valueOf(id)));
        tag.put("moment_ids", idList);
        tag.putIntArray("moment_index", index);
        tag.putLongArray("moment_times", times);

        CompoundTag counts = new CompoundTag();
        momentCounts.forEach(counts::putInt);
        tag.put("moment_counts", counts);

        ListTag snapshotList = new ListTag();
        snapshots.forEach(s -> snapshotList.add(s.save()));
        tag.put("snapshots", snapshotList);
        tag.putLong("last_snapshot_play", lastSnapshotPlayTicks);

        tag.putString("stage", stage.name());
        // The key is left out when there is no spec; load reads its absence back as null.
        if (soulSpec != null) {
            tag.put("soul_spec", soulSpec.copy());
        }
        tag.putLong("awakened_at", awakenedGameTime);
        tag.putString("first_name", firstName);
        tag.putString("name", currentName);
        ListTag history = new ListTag();
        nameHistory.forEach(n -> history.add(StringTag.valueOf(n)));
        tag.put("name_history", history);

        CompoundTag abilities = new CompoundTag();
        abilityNames.forEach(abilities::putString);
        tag.put("ability_names", abilities);
        tag.putIntArray("palette", palette);

        CompoundTag cooldowns = new CompoundTag();
        cooldownEnds.forEach(cooldowns::putLong);
        tag.put("cooldowns", cooldowns);
        tag.putLong("item_summon", itemSummonId);

        tag.put("growth", growth.save());
        tag.put("world", world.save());
        tag.put("look_override", lookOverride.copy());
        ListTag presetList = new ListTag();
        // Always writes PRESETS entries, with empty compounds standing for empty slots.
        for (CompoundTag p : presets) {
            presetList.add(p == null ? new CompoundTag() : p.copy());
        }
        tag.put("presets", presetList);
        return tag;
    }

    /** The record when its version is newer than this build (see {@link #load}). */
    private CompoundTag preservedFuture;

    /** Reads the state, migrating older save versions first. */
    public void load(CompoundTag stored) {
        // A record without a version key is treated as version 1.
        int version = stored.contains("version") ? stored.getInt("version") : 1;
        // Returns the tag lifted to the current format, or null when the version is newer than the
        // chain supports.
        CompoundTag tag = migrations.migrate(version, stored);
        if (tag == null) {
            // Written by a newer build. Keep everything untouched — writing another
            // format over it on the next save would be silent data loss.
            LOGGER.warn("Soul data version {} is newer than supported {}; keeping it untouched",
                    version, migrations.current());
            preservedFuture = stored.copy();
            return;
        }
        // Cleared, so a supported record loaded after a newer-format one is saved normally again.
        preservedFuture = null;

        // Missing keys read as the CompoundTag defaults of false, 0, an empty string or an empty
        // compound.
        hasCore = tag.getBoolean("has_core");
        seed = tag.getLong("seed");
        firstJoinGameTime = tag.getLong("first_join");
        innateDeviation = tag.getBoolean("innate_deviation");

        trackers.clear();
        CompoundTag trackerTag = tag.getCompound("trackers");
        for (String key : trackerTag.getAllKeys()) {
            trackers.put(key, trackerTag.getLong(key));
        }

        moments.clear();
        ListTag idList = tag.getList("moment_ids", Tag.TAG_STRING);
        int[] index = tag.getIntArray("moment_index");
        long[] times = tag.getLongArray("moment_times");
        // Only positions present in both arrays are read, and entries whose index falls outside
        // the id list are dropped.
        for (int i = 0; i < Math.min(index.length, times.length); i++) {
            if (index[i] >= 0 && index[i] < idList.size()) {
                moments.add(new MomentRecord(idList.getString(index[i]), times[i]));
            }
        }

        momentCounts.clear();
        CompoundTag counts = tag.getCompound("moment_counts");
        for (String key : counts.getAllKeys()) {
            momentCounts.put(key, counts.getInt(key));
        }

        snapshots.clear();
        // The typed getList returns an empty list when the key is missing or holds a different
        // element type.
        for (Tag t : tag.getList("snapshots", Tag.TAG_COMPOUND)) {
            snapshots.addLast(Snapshot.load((CompoundTag) t));
        }
        lastSnapshotPlayTicks = tag.getLong("last_snapshot_play");

        try {
            // A missing or unknown stage name falls back to NONE.
            stage = Stage.valueOf(tag.getString("stage"));
        } catch (IllegalArgumentException e) {
            stage = Stage.NONE;
        }
        soulSpec = tag.contains("soul_spec") ? tag.getCompound("soul_spec").copy() : null;
        cachedSpec = null;
        awakenedGameTime = tag.getLong("awakened_at");
        firstName = tag.getString("first_name");
        currentName = tag.getString("name");
        nameHistory.clear();
        for (Tag t : tag.getList("name_history", Tag.TAG_STRING)) {
            nameHistory.add(t.getAsString());
        }
        abilityNames.clear();
        CompoundTag abilities = tag.getCompound("ability_names");
        for (String key : abilities.getAllKeys()) {
            abilityNames.put(key, abilities.getString(key));
        }
        // Missing key gives an empty array, matching the initial palette.
        palette = tag.getIntArray("palette");
        itemSummonId = tag.getLong("item_summon");
        lookOverride = tag.getCompound("look_override").copy();
        ListTag presetList = tag.getList("presets", Tag.TAG_COMPOUND);
        for (int i = 0; i < PRESETS; i++) {
            // A shorter list leaves the remaining slots empty, and an empty compound also becomes
            // an empty slot.
            CompoundTag p = i < presetList.size() ? presetList.getCompound(i) : new CompoundTag();
            presets[i] = p.isEmpty() ? null : p.copy();
        }

        growth.load(tag.getCompound("growth"));
        world.load(tag.getCompound("world"));

        cooldownEnds.clear();
        CompoundTag cooldowns = tag.getCompound("cooldowns");
        for (String key : cooldowns.getAllKeys()) {
            cooldownEnds.put(key, cooldowns.getLong(key));
        }
    }

    /** Resets everything to a fresh state. */
    public void clear() {
        // Goes through the same load path as a real save, so every field, including the
        // preservedFuture marker, takes the defaults of a new instance.
        load(new SoulData().save());
    }
}
