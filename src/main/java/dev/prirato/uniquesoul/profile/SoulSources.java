/*
 * Groups Source lists by Axis, by negative and positive Polarity and by Element, and keys
 * MomentDef entries by string; the constructor copies every input, so later edits to the caller's
 * maps or lists don't show here.
 */
package dev.prirato.uniquesoul.profile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public record SoulSources(Map<Axis, List<Source>> axes,
                          Map<Polarity, List<Source>> negative,
                          Map<Polarity, List<Source>> positive,
                          Map<Element, List<Source>> elements,
                          Map<String, MomentDef> moments) {

    /**
     * A null map, list or list element throws NullPointerException, since List.copyOf and
     * Map.copyOf reject nulls.
     */
    public SoulSources {
        axes = copy(axes, Axis.class);
        negative = copy(negative, Polarity.class);
        positive = copy(positive, Polarity.class);
        elements = copy(elements, Element.class);
        moments = Map.copyOf(moments);
    }

    public static SoulSources empty() {
        return new SoulSources(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    public List<Source> axis(Axis axis) {
        // A missing axis yields an empty list, never null.
        return axes.getOrDefault(axis, List.of());
    }

    public List<Source> element(Element element) {
        return elements.getOrDefault(element, List.of());
    }

    private static <K extends Enum<K>> Map<K, List<Source>> copy(Map<K, List<Source>> map, Class<K> type) {
        // EnumMap iterates keys in enum declaration order.
        EnumMap<K, List<Source>> out = new EnumMap<>(type);
        map.forEach((k, v) -> out.put(k, List.copyOf(v)));
        return out;
    }
}
