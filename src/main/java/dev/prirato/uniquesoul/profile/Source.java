package dev.prirato.uniquesoul.profile;

import java.util.List;

/**
 * One scoring source. Exactly one of {@code statType}, {@code tracker} and
 * {@code advancementPrefix} is set; a stat source also needs ids or tags.
 *
 * @param unit the volume unit of this source; must be positive
 */
public record Source(String label,
                     String statType,
                     List<String> ids,
                     List<String> tags,
                     String tracker,
                     String advancementPrefix,
                     boolean distinct,
                     double unit,
                     double weight) {

    public Source {
        ids = List.copyOf(ids);
        tags = List.copyOf(tags);
        if (unit <= 0.0) {
            throw new IllegalArgumentException("unit must be positive: " + label);
        }
        int kinds = (statType != null ? 1 : 0) + (tracker != null ? 1 : 0)
                + (advancementPrefix != null ? 1 : 0);
        if (kinds != 1) {
            throw new IllegalArgumentException("source needs exactly one of stat, tracker, advancements: " + label);
        }
        if (statType != null && ids.isEmpty() && tags.isEmpty()) {
            throw new IllegalArgumentException("stat source needs ids or tags: " + label);
        }
    }

    public static Source stat(String label, String statType, List<String> ids, List<String> tags,
                              double unit, double weight) {
        return new Source(label, statType, ids, tags, null, null, false, unit, weight);
    }

    public static Source tracker(String label, String tracker, double unit, double weight) {
        return new Source(label, null, List.of(), List.of(), tracker, null, false, unit, weight);
    }
}
