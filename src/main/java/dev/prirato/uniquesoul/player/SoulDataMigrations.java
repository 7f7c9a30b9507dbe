package dev.prirato.uniquesoul.player;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;

/**
 * The version chain of the attached data: an ordered map of one-step upgrades, each
 * lifting version {@code k} to {@code k + 1}.
 */
public final class SoulDataMigrations {

    private final int current;
    private final Map<Integer, UnaryOperator<CompoundTag>> steps;

    public SoulDataMigrations(int current, Map<Integer, UnaryOperator<CompoundTag>> steps) {
        this.current = current;
        this.steps = new TreeMap<>(steps);
    }

    /** The production chain: step 1 adds the look override, step 2 the world data. */
    public static SoulDataMigrations standard() {
        return new SoulDataMigrations(SoulData.VERSION, Map.of(
                1, tag -> {
                    CompoundTag lifted = tag.copy();
                    if (!lifted.contains("look_override")) {
                        lifted.put("look_override", new CompoundTag());
                    }
                    return lifted;
                },
                2, tag -> {
                    CompoundTag lifted = tag.copy();
                    if (!lifted.contains("world")) {
                        lifted.put("world", new CompoundTag());
                    }
                    return lifted;
                }));
    }

    public int current() {
        return current;
    }

    /**
     * Upgrades {@code tag} from {@code version} to the current format, or {@code
     * null} when the record is from the future: applying no step would silently
     * discard whatever newer formats defined, so the caller keeps that record
     * untouched and never saves over it.
     */
    public CompoundTag migrate(int version, CompoundTag tag) {
        if (version > current) {
            return null;
        }
        CompoundTag result = tag.copy();
        for (int v = Math.max(version, 1); v < current; v++) {
            UnaryOperator<CompoundTag> step = steps.get(v);
            if (step == null) {
                throw new IllegalStateException("Missing soul data migration " + v + " -> " + (v + 1));
            }
            result = step.apply(result);
            result.putInt("version", v + 1);
        }
        return result;
    }
}
