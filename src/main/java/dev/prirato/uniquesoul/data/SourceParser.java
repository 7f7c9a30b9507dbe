/*
 * Turns loaded JSON data files into one SoulSources bundle. Source files are read in sorted id
 * order, and each one is routed by its axis, polarity or element key into lists for that key.
 * Moment catalogs are then flattened into a map keyed by moment id. Any runtime failure inside one
 * file is rewrapped as a DataException that names the file, so the whole parse fails instead of
 * returning a partial set. The source method builds each entry, and strings gathers fields that
 * may be written in single or plural form.
 */
package dev.prirato.uniquesoul.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.MomentDef;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.SoulSources;
import dev.prirato.uniquesoul.profile.Source;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing for the soul data files of {@code soul_sources/} and
 * {@code soul_moments/}.
 *
 * <p>Ids are looked up by name in the closed vocabularies. A source entry
 * becomes a stat-keyed {@link Source} with explicit fallback ids.
 */
public final class SourceParser {

    private SourceParser() {}

    /** A broken data file — the reload catches this and keeps the previous set. */
    public static final class DataException extends RuntimeException {
        private final String file;

        public DataException(String file, Throwable cause) {
            super(file + ": " + cause.getMessage(), cause);
            this.file = file;
        }

        public String file() {
            return file;
        }
    }

    /**
     * Parses every soul source file plus the moment catalogs.
     *
     * @param sourceFiles file id to JSON root (iteration order is sorted for
     *                    determinism)
     * @param momentFiles moment catalog id to a JSON array of moments or a
     *                    single moment
     */
    public static SoulSources parse(Map<String, JsonElement> sourceFiles,
                                    Map<String, JsonElement> momentFiles) {
        Map<Axis, List<Source>> axes = new EnumMap<>(Axis.class);
        Map<Polarity, List<Source>> negative = new EnumMap<>(Polarity.class);
        Map<Polarity, List<Source>> positive = new EnumMap<>(Polarity.class);
        Map<Element, List<Source>> elements = new EnumMap<>(Element.class);

        // Sorting fixes the order of list contents and which duplicate moment wins, whatever order
        // the caller's map iterates in.
        for (Map.Entry<String, JsonElement> file : sortedEntries(sourceFiles)) {
            try {
                JsonObject json = file.getValue().getAsJsonObject();
                // Keys are checked in this order, so a file with both axis and polarity counts
                // only as an axis file.
                if (json.has("axis")) {
                    Axis axis = Axis.byId(json.get("axis").getAsString());
                    // Files naming the same axis append to one list, in sorted file order.
                    axes.computeIfAbsent(axis, k -> new ArrayList<>())
                            .addAll(sources(json.getAsJsonArray("sources")));
                } else if (json.has("polarity")) {
                    Polarity polarity = Polarity.byId(json.get("polarity").getAsString());
                    // A missing negative or positive array adds an empty list, but the polarity
                    // key is still created in both maps.
                    negative.computeIfAbsent(polarity, k -> new ArrayList<>())
                            .addAll(sources(json.getAsJsonArray("negative")));
                    positive.computeIfAbsent(polarity, k -> new ArrayList<>())
                            .addAll(sources(json.getAsJsonArray("positive")));
                } else if (json.has("element")) {
                    Element element = Element.byId(json.get("element").getAsString());
                    elements.computeIfAbsent(element, k -> new ArrayList<>())
                            .addAll(sources(json.getAsJsonArray("sources")));
                } else {
                    throw new IllegalArgumentException("expected one of axis, polarity, element");
                }
            } catch (RuntimeException e) {
                // This also catches exceptions from Gson accessors on missing or wrongly typed
                // members and failed byId lookups, so every such error carries the file id.
                throw new DataException(file.getKey(), e);
            }
        }

        Map<String, MomentDef> moments = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> file : sortedEntries(momentFiles)) {
            try {
                JsonElement root = file.getValue();
                List<JsonElement> entries = new ArrayList<>();
                // A catalog root may be an array of moments or a single moment object; both are
                // normalised into one list.
                if (root.isJsonArray()) {
                    root.getAsJsonArray().forEach(entries::add);
                } else {
                    entries.add(root);
                }
                for (JsonElement entry : entries) {
                    MomentDef def = moment(entry.getAsJsonObject());
                    // A repeated id replaces the earlier definition, while LinkedHashMap keeps the
                    // position of its first insertion.
                    moments.put(def.id(), def);
                }
            } catch (RuntimeException e) {
                throw new DataException(file.getKey(), e);
            }
        }

        return new SoulSources(axes, negative, positive, elements, moments);
    }

    private static List<Map.Entry<String, JsonElement>> sortedEntries(Map<String, JsonElement> files) {
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(files.entrySet());
        // Keys are compared as plain strings, so "combat" sorts before "mining".
        entries.sort(Map.Entry.comparingByKey());
        return entries;
    }

    private static List<Source> sources(JsonArray array) {
        List<Source> result = new ArrayList<>();
        // Gson's getAsJsonArray returns null for an absent member, so a missing array yields no
        // sources rather than an error.
        if (array == null) {
            return result;
        }
        for (JsonElement element : array) {
            result.add(source(element.getAsJsonObject()));
        }
        return result;
    }

    /** One source entry: a custom tracker key, an advancement counter, or a stat key. */
    static Source source(JsonObject json) {
        // unit is required; weight defaults to 1.0, distinct to false and label to null.
        double unit = json.get("unit").getAsDouble();
        double weight = json.has("weight") ? json.get("weight").getAsDouble() : 1.0;
        boolean distinct = json.has("distinct") && json.get("distinct").getAsBoolean();
        String label = json.has("label") ? json.get("label").getAsString() : null;

        // When several forms are present, tracker wins over advancements, and advancements win
        // over stat.
        if (json.has("tracker")) {
            String tracker = json.get("tracker").getAsString();
            return new Source(label != null ? label : tracker,
                    null, List.of(), List.of(), tracker, null, distinct, unit, weight);
        }
        if (json.has("advancements")) {
            String prefix = json.get("advancements").getAsString();
            return new Source(label != null ? label : prefix,
                    null, List.of(), List.of(), null, prefix, distinct, unit, weight);
        }

        String stat = json.get("stat").getAsString();
        // Vanilla stats may be written with their namespace; strip it
        if (stat.startsWith("minecraft:")) {
            stat = stat.substring("minecraft:".length());
        }
        // Ids and tags may both be given; with tags the stat source matches either list.
        List<String> ids = strings(json, "id", "ids");
        List<String> tags = new ArrayList<>();
        for (String tag : strings(json, "tag", "tags")) {
            // One leading '#' is removed, so "#minecraft:logs" is stored as "minecraft:logs".
            tags.add(tag.startsWith("#") ? tag.substring(1) : tag);
        }

        // With stat "mined" and ids ["stone"] the fallback is "mined:stone"; with no ids and tags
        // ["logs"] it is "mined:#logs". With neither, getFirst throws on the empty list, and parse
        // wraps that as a DataException.
        String fallback = stat + ":" + (ids.isEmpty() ? "#" + tags.getFirst() : ids.getFirst());
        return new Source(label != null ? label : fallback,
                stat, ids, tags, null, null, distinct, unit, weight);
    }

    private static MomentDef moment(JsonObject json) {
        Map<Axis, Double> axisWeights = new EnumMap<>(Axis.class);
        Map<Element, Double> elementWeights = new EnumMap<>(Element.class);
        JsonObject weights = json.getAsJsonObject("weights");
        if (weights != null) {
            for (Map.Entry<String, JsonElement> e : weights.entrySet()) {
                // The value is read before the key is looked up, so a non-numeric weight fails the
                // file even when the key is unknown.
                double w = e.getValue().getAsDouble();
                try {
                    // A key that Axis.byId rejects with IllegalArgumentException is tried as an
                    // element; if that lookup also fails, its exception fails the file.
                    axisWeights.put(Axis.byId(e.getKey()), w);
                } catch (IllegalArgumentException notAxis) {
                    elementWeights.put(Element.byId(e.getKey()), w);
                }
            }
        }
        // id and trigger are required; target defaults to "", threshold to 0, repeatable to false,
        // and text to "uniquesoul.moment.<id>".
        String id = json.get("id").getAsString();
        return new MomentDef(id,
                json.get("trigger").getAsString(),
                json.has("target") ? json.get("target").getAsString() : "",
                json.has("threshold") ? json.get("threshold").getAsLong() : 0,
                axisWeights, elementWeights,
                json.has("repeatable") && json.get("repeatable").getAsBoolean(),
                json.has("text") ? json.get("text").getAsString()
                        : "uniquesoul.moment." + id);
    }

    /** Collects a single string or an array of strings from {@code json[single]}/{@code json[plural]}. */
    private static List<String> strings(JsonObject json, String single, String plural) {
        List<String> result = new ArrayList<>();
        // The singular field is added before the plural array, so id "a" with ids ["b","c"] gives
        // [a, b, c].
        if (json.has(single)) {
            result.add(json.get(single).getAsString());
        }
        if (json.has(plural)) {
            json.getAsJsonArray(plural).forEach(e -> result.add(e.getAsString()));
        }
        return result;
    }
}
