/*
 * Loads per-deviation evidence definitions from JSON and validates them. parseAll orders the files
 * by path and takes each deviation id from its file name. Each file becomes a Set3 of causes and
 * evidence entries. problem reports the first rule a set breaks, or null when it passes.
 */
package dev.prirato.uniquesoul.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Evidence {
    private Evidence() {
    }

    public enum Type {
        EXPLORE_RESONANCE, READ_RECORD, VISIT_STRUCTURE, VISIT_BIOME, OBTAIN_ITEM, VISIT_DIMENSION;

        /**
         * An unknown type name makes valueOf throw IllegalArgumentException.
         */
        public static Type byId(String id) {
            return valueOf(id.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Allowed cause ids; problem rejects any cause outside this set.
     */
    public static final Set<String> HARMS = Set.of("starvation", "damage", "death", "ally_loss",
            "overstrain", "broken_mirror", "failed_bell", "unstable_synthesis", "unfinished_recall");

    public record Entry(String id, Type type, String value, int count) {
    }

    public record Set3(String deviation, List<String> causes, List<Entry> entries) {
    }

    public static Map<String, Set3> parseAll(Map<String, JsonElement> files) {
        Map<String, Set3> result = new LinkedHashMap<>();
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            String name = e.getKey();
            // Keeps the text after the last slash and drops ".json", so "a/b/frost.json" becomes
            // "frost". A file sorting later overwrites an earlier one with the same id.
            String id = name.substring(name.lastIndexOf('/') + 1).replace(".json", "");
            result.put(id, parse(id, e.getValue().getAsJsonObject()));
        });
        return result;
    }

    public static Set3 parse(String deviation, JsonObject json) {
        List<String> causes = new ArrayList<>();
        // Causes are optional and give an empty list when absent.
        if (json.has("causes")) {
            json.getAsJsonArray("causes").forEach(c -> causes.add(c.getAsString()));
        }
        List<Entry> entries = new ArrayList<>();
        int n = 0;
        // The evidence array is required. Entries get ids suffixed a, b, c in order, value
        // defaults to an empty string and count defaults to 1.
        for (JsonElement el : json.getAsJsonArray("evidence")) {
            JsonObject o = el.getAsJsonObject();
            entries.add(new Entry(deviation + "_" + (char) ('a' + n++),
                    Type.byId(o.get("type").getAsString()),
                    o.has("value") ? o.get("value").getAsString() : "",
                    o.has("count") ? o.get("count").getAsInt() : 1));
        }
        return new Set3(deviation, List.copyOf(causes), List.copyOf(entries));
    }

    public static String problem(Set3 set) {
        if (set.entries().size() != 3) {
            return set.deviation() + " needs exactly three evidence entries";
        }
        // Entries with the same type and value count as a repeat even when their counts differ.
        if (set.entries().stream().map(e -> e.type() + ":" + e.value()).distinct().count() != 3) {
            return set.deviation() + " repeats an evidence";
        }
        for (String cause : set.causes()) {
            if (!HARMS.contains(cause)) {
                return set.deviation() + " has an unknown cause " + cause;
            }
        }
        return null;
    }
}
