/*
 * Loads the mod's JSON content from eleven resource folders and publishes it as one Loaded
 * snapshot that the rest of the code reads through get(). prepare() reads and parses every .json
 * file into a map keyed by folder, then by resource location, and records an unreadable file as a
 * null value. apply() turns each folder into typed content and checks for those nulls before any
 * parsing. Any failure becomes a DataException, which aborts the whole reload. The static current
 * field changes only after every folder has parsed.
 */
package dev.prirato.uniquesoul.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.prirato.uniquesoul.generator.BudgetPrices;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.NameDictionary;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.SoulSources;
import dev.prirato.uniquesoul.profile.Source;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.Evidence;
import dev.prirato.uniquesoul.world.PersonalConditions;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * The soul data loading service.
 * One listener reads every content folder and applies them together, so a
 * {@code /reload} swaps the complete previous or the complete new set.
 *
 * <p>A malformed file is caught here and never reaches the game as an
 * exception: the previous complete set is kept and an error is logged.
 * On a clean first load the built-in defaults are used instead.
 */
public final class SoulContent extends SimplePreparableReloadListener<Map<String, Map<String, JsonElement>>> {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * prepare() adds an entry for every folder here, even one with no files. Because of that,
     * apply() can call data.get() directly for several folders without a null check.
     */
    private static final List<String> FOLDERS = List.of(
            "soul_sources", "soul_moments", "soul_names", "soul_materials",
            "soul_budget", "tuo_affinities", "tuo_talents", "soul_catalog",
            "soul_details", "personal_conditions", "deviation_evidence");

    /** Everything the presenters and the engine read — swapped atomically as one unit. */
    public record Loaded(SoulSources sources,
                         NameDictionary namesRu,
                         NameDictionary namesEn,
                         List<ContentParser.MaterialClass> materials,
                         BudgetPrices prices,
                         Map<String, Element> affinities,
                         double[] talentThresholds,
                         ContentSet content,
                         List<LookDetails.Detail> details,
                         List<PersonalConditions.Template> conditions,
                         Map<String, Evidence.Set3> evidence) {

        /** Every biome-residence tag any source tracks. */
        public Set<String> trackedBiomeTags() {
            // The TreeSet sorts the tags and drops duplicates when several sources track the same
            // tag.
            Set<String> tags = new TreeSet<>();
            collect(tags, "time_in_biome_tag:");
            return tags;
        }

        /** Every biome-residence id any source tracks. */
        public Set<String> trackedBiomes() {
            Set<String> ids = new TreeSet<>();
            collect(ids, "time_in_biome:");
            return ids;
        }

        /**
         * Adds the part of a tracker after prefix, skipping trackers that end in a wildcard. For
         * example, "time_in_biome:minecraft:plains" adds "minecraft:plains". The prefix
         * "time_in_biome:" does not match "time_in_biome_tag:forest", because "_" follows
         * "time_in_biome" there, not ":". All four source maps are scanned.
         */
        private void collect(Set<String> out, String prefix) {
            Consumer<Source> visit = s -> {
                if (s.tracker() != null && s.tracker().startsWith(prefix) && !s.tracker().endsWith("*")) {
                    out.add(s.tracker().substring(prefix.length()));
                }
            };
            sources.axes().values().forEach(l -> l.forEach(visit));
            sources.elements().values().forEach(l -> l.forEach(visit));
            sources.negative().values().forEach(l -> l.forEach(visit));
            sources.positive().values().forEach(l -> l.forEach(visit));
        }
    }

    /**
     * The field is volatile, so a snapshot written by apply() is visible to threads that call
     * get() afterwards. This initial value holds empty sources and names, plus the default prices,
     * affinities, thresholds and catalog.
     */
    private static volatile Loaded current = new Loaded(
            SoulSources.empty(), NameDictionary.EMPTY, NameDictionary.EMPTY,
            List.of(), BudgetPrices.DEFAULT, Tuo.defaultAffinities(),
            new double[]{3, 6, 10}, ContentSet.full(), List.of(),
            List.of(), Map.of());

    /** The currently active content. */
    public static Loaded get() {
        return current;
    }

    // --- reload plumbing -------------------------------------------------

    @Override
    protected Map<String, Map<String, JsonElement>> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Keys are folder names, and each inner map is keyed by the full resource location string
        // (namespace:path).
        Map<String, Map<String, JsonElement>> result = new HashMap<>();
        for (String folder : FOLDERS) {
            Map<String, JsonElement> files = new HashMap<>();
            for (Map.Entry<ResourceLocation, Resource> e : manager.listResources(folder,
                    id -> id.getPath().endsWith(".json")).entrySet()) {
                try (Reader reader = e.getValue().openAsReader()) {
                    files.put(e.getKey().toString(), JsonParser.parseReader(reader));
                } catch (Exception ex) {
                    // Surfaces as a per-file error in apply(); never crash here
                    files.put(e.getKey().toString(), null);
                    LOGGER.error("Unique Soul: cannot read {}: {}", e.getKey(), ex.getMessage());
                }
            }
            result.put(folder, files);
        }
        return result;
    }

    @Override
    protected void apply(Map<String, Map<String, JsonElement>> data, ResourceManager manager, ProfilerFiller profiler) {
        // Nothing is written to current until every folder has parsed, so restoring this value on
        // failure leaves the old snapshot in place.
        Loaded previous = current;
        try {
            // Null entries are files that failed to read — surface as data errors
            for (Map<String, JsonElement> files : data.values()) {
                for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                    if (e.getValue() == null) {
                        throw new SourceParser.DataException(e.getKey(),
                                new IllegalArgumentException("malformed JSON"));
                    }
                }
            }
            SoulSources sources = SourceParser.parse(only(data.get("soul_sources")),
                    only(data.get("soul_moments")));

            // A names file is picked by its locale suffix, and files for other locales are
            // ignored. If two files share a suffix, the one iterated last wins, and HashMap
            // iteration order is unspecified.
            NameDictionary ru = NameDictionary.EMPTY;
            NameDictionary en = NameDictionary.EMPTY;
            for (Map.Entry<String, JsonElement> e : data.get("soul_names").entrySet()) {
                try {
                    if (e.getKey().endsWith("ru_ru.json")) {
                        ru = ContentParser.names(e.getValue().getAsJsonObject());
                    } else if (e.getKey().endsWith("en_us.json")) {
                        en = ContentParser.names(e.getValue().getAsJsonObject());
                    }
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }

            // Materials from all files are concatenated rather than replaced.
            List<ContentParser.MaterialClass> materials = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : data.get("soul_materials").entrySet()) {
                try {
                    materials.addAll(ContentParser.materials(e.getValue().getAsJsonObject()));
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }

            // Each budget file replaces the prices outright, so with several files only the last
            // one iterated takes effect.
            BudgetPrices prices = BudgetPrices.DEFAULT;
            for (Map.Entry<String, JsonElement> e : data.get("soul_budget").entrySet()) {
                try {
                    prices = ContentParser.budget(e.getValue().getAsJsonObject());
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }

            Map<String, Element> affinities = new LinkedHashMap<>();
            double[] thresholds = {3, 6, 10};
            for (Map.Entry<String, JsonElement> e : data.get("tuo_affinities").entrySet()) {
                try {
                    for (Map.Entry<String, JsonElement> a : e.getValue().getAsJsonObject().entrySet()) {
                        String v = a.getValue().getAsString();
                        // The value "flame_or_sprout" is stored as a null Element. Any other
                        // string is resolved through Element.byId.
                        affinities.put(a.getKey(), "flame_or_sprout".equals(v) ? null : Element.byId(v));
                    }
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }
            for (Map.Entry<String, JsonElement> e : data.get("tuo_talents").entrySet()) {
                try {
                    // The thresholds array takes the JSON array's length and replaces the default
                    // {3, 6, 10} entirely. A missing "thresholds" key or a non-numeric entry
                    // raises an exception, which the catch below reports against this file.
                    JsonArray arr = e.getValue().getAsJsonObject().getAsJsonArray("thresholds");
                    thresholds = new double[arr.size()];
                    for (int i = 0; i < thresholds.length; i++) {
                        thresholds[i] = arr.get(i).getAsDouble();
                    }
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }
            // The defaults are used only when no affinity entries were read from any file. Entries
            // are never merged with the defaults.
            if (affinities.isEmpty()) {
                affinities = Tuo.defaultAffinities();
            }

            ContentSet content = ContentSet.full();
            // As with the budget, each catalog file replaces content, so the last file iterated
            // wins.
            for (Map.Entry<String, JsonElement> e : only(data.get("soul_catalog")).entrySet()) {
                try {
                    content = ContentParser.catalog(e.getValue().getAsJsonObject()).content();
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }

            List<LookDetails.Detail> details = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : only(data.get("soul_details")).entrySet()) {
                try {
                    details.addAll(LookDetails.parse(e.getValue().getAsJsonObject()));
                } catch (RuntimeException ex) {
                    throw new SourceParser.DataException(e.getKey(), ex);
                }
            }
            List<PersonalConditions.Template> conditions;
            Map<String, Evidence.Set3> evidence;
            // Both folders share one try block, so an error in either is reported under this
            // combined label instead of a single file name.
            try {
                conditions = PersonalConditions.parseAll(only(data.get("personal_conditions")));
                evidence = Evidence.parseAll(only(data.get("deviation_evidence")));
            } catch (RuntimeException ex) {
                throw new SourceParser.DataException("personal_conditions/deviation_evidence", ex);
            }

            // Lists and the evidence map are copied into unmodifiable collections. affinities is
            // passed without copying; it may hold null values, which Map.copyOf rejects.
            current = new Loaded(sources, ru, en, List.copyOf(materials), prices, affinities,
                    thresholds, content, List.copyOf(details), List.copyOf(conditions),
                    Map.copyOf(evidence));
            LOGGER.info("Unique Soul: loaded {} axis, {} element source groups, {} moments, {} material classes",
                    sources.axes().size(), sources.elements().size(), sources.moments().size(), materials.size());
        } catch (SourceParser.DataException e) {
            // The cause's message is preferred because DataException wraps the original parse
            // error.
            LOGGER.error("Unique Soul: data file {} is invalid ({}); keeping the previous soul data",
                    e.file(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            current = previous;
        }
    }

    /**
     * Turns a missing folder entry into an empty map, so the loops and parsers receive no null.
     */
    private static Map<String, JsonElement> only(Map<String, JsonElement> files) {
        return files == null ? Map.of() : files;
    }

    /**
     * Returns the identifier uniquesoul:soul_content for this listener.
     */
    public static ResourceLocation id() {
        return ResourceLocation.fromNamespaceAndPath("uniquesoul", "soul_content");
    }
}
