/*
 * Holds mutable per-player world-interaction state in public fields, written to NBT by save and
 * read back by load under fixed snake_case keys. String sets go out as lists of string tags and
 * long sets as long arrays, both in LinkedHashSet insertion order, and load rebuilds them in that
 * order. Compound fields are copied on save and on load, so neither tag shares them with this
 * object. load overwrites every field, and a missing key yields an empty set or tag, 0, false or
 * "", except bellNext, which falls back to 3.
 */
package dev.prirato.uniquesoul.player;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Per-player world-interaction state. */
public final class WorldData {
    public final Set<String> visited = new LinkedHashSet<>();
    public final Set<Long> explored = new LinkedHashSet<>();
    public String lastHint = "";
    public final Set<Long> sockets = new LinkedHashSet<>();
    public int records;
    public boolean schematic;
    public final Set<String> paths = new LinkedHashSet<>();
    // —— trial ——
    public String trialAction = "";
    public long trialEnd;
    public long trialPedestal;
    public boolean trialSmall;
    // —— signal ——
    public int signalNext;
    public long signalTime;
    // —— condition ——
    public CompoundTag condition = new CompoundTag();
    public boolean conditionActive;
    public boolean conditionDone;
    public int progress;
    public long conditionStart;
    public final Set<String> distinct = new LinkedHashSet<>();
    public boolean depthReached;
    public CompoundTag artifacts = new CompoundTag();
    public final Set<String> exploredIn = new LinkedHashSet<>();
    /**
     * Starts at 3, and load also gives 3 when the key is absent, so a new object and a tag without
     * the key agree.
     */
    public int bellNext = 3;
    public long bellTime;
    public CompoundTag anchors = new CompoundTag();

    /**
     * Depends only on whether condition has entries, not on conditionActive or conditionDone.
     */
    public boolean conditionKnown() {
        return !condition.isEmpty();
    }

    /**
     * Builds a fresh tag on each call; the compound fields are copied so later edits to this
     * object do not change the returned tag.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.put("visited", strings(visited));
        t.put("explored", longs(explored));
        t.putString("last_hint", lastHint);
        t.put("sockets", longs(sockets));
        t.putInt("records", records);
        t.putBoolean("schematic", schematic);
        t.put("paths", strings(paths));
        t.putString("trial_action", trialAction);
        t.putLong("trial_end", trialEnd);
        t.putLong("trial_pedestal", trialPedestal);
        t.putBoolean("trial_small", trialSmall);
        t.putInt("signal_next", signalNext);
        t.putLong("signal_time", signalTime);
        t.put("condition", condition.copy());
        t.putBoolean("condition_active", conditionActive);
        t.putBoolean("condition_done", conditionDone);
        t.putInt("progress", progress);
        t.putLong("condition_start", conditionStart);
        t.put("distinct", strings(distinct));
        t.putBoolean("depth_reached", depthReached);
        t.put("artifacts", artifacts.copy());
        t.put("explored_in", strings(exploredIn));
        t.putInt("bell_next", bellNext);
        t.putLong("bell_time", bellTime);
        t.put("anchors", anchors.copy());
        return t;
    }

    /**
     * The final sets are cleared and refilled because they cannot be reassigned; getList with
     * TAG_STRING returns an empty list when the key is missing or holds another type, which leaves
     * the set empty.
     */
    public void load(CompoundTag t) {
        visited.clear();
        read(t.getList("visited", Tag.TAG_STRING), visited);
        explored.clear();
        // A missing long array reads as empty, which leaves the set empty.
        for (long v : t.getLongArray("explored")) explored.add(v);
        lastHint = t.getString("last_hint");
        sockets.clear();
        for (long v : t.getLongArray("sockets")) sockets.add(v);
        records = t.getInt("records");
        schematic = t.getBoolean("schematic");
        paths.clear();
        read(t.getList("paths", Tag.TAG_STRING), paths);
        trialAction = t.getString("trial_action");
        trialEnd = t.getLong("trial_end");
        trialPedestal = t.getLong("trial_pedestal");
        trialSmall = t.getBoolean("trial_small");
        signalNext = t.getInt("signal_next");
        signalTime = t.getLong("signal_time");
        // Copied so that later edits to the source tag do not reach this object.
        condition = t.getCompound("condition").copy();
        conditionActive = t.getBoolean("condition_active");
        conditionDone = t.getBoolean("condition_done");
        progress = t.getInt("progress");
        conditionStart = t.getLong("condition_start");
        distinct.clear();
        read(t.getList("distinct", Tag.TAG_STRING), distinct);
        depthReached = t.getBoolean("depth_reached");
        artifacts = t.getCompound("artifacts").copy();
        exploredIn.clear();
        read(t.getList("explored_in", Tag.TAG_STRING), exploredIn);
        bellNext = t.contains("bell_next") ? t.getInt("bell_next") : 3;
        bellTime = t.getLong("bell_time");
        anchors = t.getCompound("anchors").copy();
    }

    /**
     * The list keeps the set's iteration order.
     */
    private static ListTag strings(Set<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }

    /**
     * Adds into the given set, so duplicate strings in the list end up as one entry.
     */
    private static void read(ListTag list, Set<String> into) {
        for (int i = 0; i < list.size(); i++) {
            into.add(list.getString(i));
        }
    }

    /**
     * Unboxes each value into a primitive array sized to the set, in iteration order.
     */
    private static LongArrayTag longs(Set<Long> values) {
        long[] array = new long[values.size()];
        int i = 0;
        for (long v : values) array[i++] = v;
        return new LongArrayTag(array);
    }
}
