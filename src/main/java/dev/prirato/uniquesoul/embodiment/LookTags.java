package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.generator.LookSpec;
import dev.prirato.uniquesoul.generator.SoulSpec;

import net.minecraft.nbt.CompoundTag;

/**
 * The look of an embodiment as one CompoundTag, built from the spec with the
 * owner's override layered on top.
 */
public final class LookTags {
    public static final String MATERIAL = "material";
    public static final String SPARK_COLOR = "spark_color";

    private LookTags() {
    }

    /** The base look tag from a spec, with nothing overridden. */
    public static CompoundTag build(SoulSpec spec, int[] palette) {
        // An empty override yields the spec's own look.
        return build(spec, palette, new CompoundTag());
    }

    /** The look tag from a spec, with the owner's override keys applied. */
    public static CompoundTag build(SoulSpec spec, int[] palette, CompoundTag override) {
        LookSpec l = spec.look();
        CompoundTag t = new CompoundTag();
        t.putString("form", spec.form().name());
        t.putString("manner", spec.manner().name());
        t.putString("range", spec.range().name());
        // 0 marks a non-swarm body.
        t.putInt("units", spec.swarm() ? spec.swarmUnits() : 0);
        String material = override.getString(MATERIAL);
        // A missing or empty material override falls back to the spec's material block.
        t.putString(MATERIAL, material.isEmpty() ? l.materialBlock() : material);
        // The owner palette is used only when it has exactly three colors (primary, secondary,
        // glow). Any other length falls back to the spec colors.
        t.putInt("primary", palette.length == 3 ? palette[0] : l.primaryColor());
        t.putInt("secondary", palette.length == 3 ? palette[1] : l.secondaryColor());
        t.putInt("glow", palette.length == 3 ? palette[2] : l.glowColor());
        t.putInt("mask", l.mask());
        // Neutral defaults unless the override sets them.
        t.putInt("arms", 0);
        t.putInt("plates", 0);
        t.putInt("ornament", l.ornament());
        t.putInt("trail", 0);
        t.putInt("idle", 0);
        // Override detail channels verbatim.
        for (String key : DETAILS) {
            // DETAILS includes mask and ornament, so an override can replace those spec values
            // too.
            if (override.contains(key)) t.putInt(key, override.getInt(key));
        }
        t.putInt("item_shape", l.itemShape());
        t.putInt("spark_part", l.sparkPart());
        t.putInt(SPARK_COLOR, override.contains(SPARK_COLOR) ? override.getInt(SPARK_COLOR) : l.sparkColor());
        t.putDouble("idle_tempo", l.idleTempo());
        // Trait ids; a missing primary element reads as "pure", a missing second one as empty.
        t.putString("element", spec.primaryElement() == null ? "pure" : spec.primaryElement().id());
        t.putString("principle", spec.principle().id());
        t.putString("object", spec.object().id());
        t.putString("condition", spec.condition().id());
        t.putString("element2", spec.secondElement() == null ? "" : spec.secondElement().id());
        // Mixes the spec seed with the spark detail, so specs that differ only in the spark still
        // get distinct shapes.
        t.putLong("shape_seed", spec.seed() ^ spec.spark().detail());
        return t;
    }

    /** Detail channels an override may set. */
    public static final String[] DETAILS = {"mask", "arms", "plates", "ornament", "trail", "idle"};
}
