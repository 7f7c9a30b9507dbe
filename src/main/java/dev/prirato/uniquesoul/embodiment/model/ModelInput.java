/*
 * Holds the settings for one body model and rebuilds them from an NBT compound: of() reads each
 * key, enum names that are empty or unknown fall back to HUMANOID and PRECISE, and withForm copies
 * every other field while replacing form and unit count.
 */
package dev.prirato.uniquesoul.embodiment.model;

import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.Manner;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * The inputs for building one body model, readable from a {@link CompoundTag}.
 */
public record ModelInput(
        Form form, int units, Manner manner,
        String principle, String object, String condition,
        String element, String element2,
        int mask, int arms, int plates, int ornament,
        int itemShape, int sparkPart, long seed) {

    /**
     * Zero or a negative unit count means a single body.
     */
    public boolean swarm() {
        return units > 0;
    }

    /**
     * Only an absent element key becomes "pure"; a stored empty string stays empty.
     */
    public static ModelInput of(CompoundTag t) {
        return new ModelInput(
                parse(Form.class, t.getString("form"), Form.HUMANOID),
                t.getInt("units"),
                parse(Manner.class, t.getString("manner"), Manner.PRECISE),
                t.getString("principle"), t.getString("object"), t.getString("condition"),
                t.contains("element") ? t.getString("element") : "pure",
                t.getString("element2"),
                t.getInt("mask"), t.getInt("arms"), t.getInt("plates"),
                t.getInt("ornament"), t.getInt("item_shape"), t.getInt("spark_part"),
                t.getLong("shape_seed"));
    }

    public ModelInput withForm(Form f, int u) {
        return new ModelInput(f, u, manner, principle, object, condition, element, element2,
                mask, arms, plates, ornament, itemShape, sparkPart, seed);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            // Upper-casing with Locale.ROOT lets "humanoid" match HUMANOID under any default
            // locale.
            return name.isEmpty() ? fallback : Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown name yields the fallback instead of failing the whole read.
            return fallback;
        }
    }
}
