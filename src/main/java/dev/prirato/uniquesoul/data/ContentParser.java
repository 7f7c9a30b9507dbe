/*
 * Converts parsed Gson objects into the mod's content values. It has separate static readers for
 * the name dictionary, the material classes, the catalogue of compatibility and resonances, and
 * the budget price list. The readers share no state, so they can be called in any order. Every
 * list they build is wrapped with List.copyOf. Malformed data fails fast: wrong JSON shapes throw
 * from the Gson getters, and unknown ids or genders throw IllegalArgumentException.
 */
package dev.prirato.uniquesoul.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.prirato.uniquesoul.generator.BudgetPrices;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.NameDictionary;
import dev.prirato.uniquesoul.generator.ObjectKind;
import dev.prirato.uniquesoul.generator.Principle;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** Turns the JSON data into content values. */
public final class ContentParser {

    /**
     * Only the static readers are used, so no instance is ever made.
     */
    private ContentParser() {
    }

    /** Builds the name dictionary from its JSON data. */
    public static NameDictionary names(JsonObject json) {
        // LinkedHashMap keeps the adjective categories in the order they appear in the JSON.
        Map<String, List<NameDictionary.Adjective>> adjectives = new LinkedHashMap<>();
        // Gson returns null for an absent member, so a missing adjectives section just leaves the
        // map empty.
        JsonObject adj = json.getAsJsonObject("adjectives");
        if (adj != null) {
            for (Map.Entry<String, JsonElement> e : adj.entrySet()) {
                List<NameDictionary.Adjective> list = new ArrayList<>();
                // Each category value must be an array; anything else makes getAsJsonArray throw.
                for (JsonElement word : e.getValue().getAsJsonArray()) {
                    if (word.isJsonArray()) {
                        // four separate forms
                        JsonArray forms = word.getAsJsonArray();
                        // The array needs at least four strings, or get throws an index error. Any
                        // strings after the fourth are ignored.
                        list.add(new NameDictionary.Adjective(
                                forms.get(0).getAsString(),
                                forms.get(1).getAsString(),
                                forms.get(2).getAsString(),
                                forms.get(3).getAsString()));
                    } else {
                        // one form used for all four
                        String w = word.getAsString();
                        // For example, the single word "stone" becomes an adjective whose four
                        // forms are all "stone".
                        list.add(new NameDictionary.Adjective(w, w, w, w));
                    }
                }
                // The per-category list is unmodifiable, but the map itself is handed to
                // NameDictionary as it is.
                adjectives.put(e.getKey(), List.copyOf(list));
            }
        }

        Map<String, String> resonances = new LinkedHashMap<>();
        JsonObject res = json.getAsJsonObject("resonances");
        if (res != null) {
            // Each resonance value must be a JSON primitive; an object or array here throws.
            res.entrySet().forEach(e -> resonances.put(e.getKey(), e.getValue().getAsString()));
        }

        // Either noun section may be missing, in which case nouns returns an empty map for it.
        return new NameDictionary(adjectives,
                nouns(json.getAsJsonObject("soul_nouns")),
                nouns(json.getAsJsonObject("ability_nouns")),
                resonances);
    }

    /**
     * Reads one noun section. Each entry is either a plain string, which gets gender M, or a
     * [word, gender] pair whose gender name is matched case-insensitively. A null section gives an
     * empty map.
     */
    private static Map<String, List<NameDictionary.Noun>> nouns(JsonObject json) {
        Map<String, List<NameDictionary.Noun>> result = new LinkedHashMap<>();
        if (json == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            List<NameDictionary.Noun> list = new ArrayList<>();
            for (JsonElement word : e.getValue().getAsJsonArray()) {
                if (word.isJsonArray()) {
                    JsonArray pair = word.getAsJsonArray();
                    list.add(new NameDictionary.Noun(
                            pair.get(0).getAsString(),
                            NameDictionary.Gender.valueOf(pair.get(1).getAsString().toUpperCase(Locale.ROOT))));
                } else {
                    list.add(new NameDictionary.Noun(word.getAsString(), NameDictionary.Gender.M));
                }
            }
            result.put(e.getKey(), List.copyOf(list));
        }
        return result;
    }

    /** A material class with its color, blocks and block tags. */
    public record MaterialClass(String id, int color, List<String> blocks, List<String> tags) {
    }

    /** Reads the material classes. */
    public static List<MaterialClass> materials(JsonObject json) {
        List<MaterialClass> result = new ArrayList<>();
        JsonObject classes = json.getAsJsonObject("classes");
        // Unlike the other readers, there is no null check here, so the classes section is
        // expected to be present.
        for (Map.Entry<String, JsonElement> e : classes.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            // Every '#' is stripped and the rest is parsed as base 16. For example, "#ff8800"
            // becomes 16746496. Eight hex digits starting with 8 or higher exceed the int range
            // and throw NumberFormatException.
            int color = Integer.parseInt(c.get("color").getAsString().replace("#", ""), 16);
            List<String> blocks = new ArrayList<>();
            List<String> tags = new ArrayList<>();
            // The blocks and tags arrays are optional; when one is absent, its list stays empty.
            if (c.has("blocks")) {
                c.getAsJsonArray("blocks").forEach(b -> blocks.add(b.getAsString()));
            }
            if (c.has("tags")) {
                // The '#' prefix of tag references is dropped, so "#minecraft:logs" is stored as
                // "minecraft:logs".
                c.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString().replace("#", "")));
            }
            // The class id is the JSON key, and the classes keep their JSON order in the result.
            result.add(new MaterialClass(e.getKey(), color, List.copyOf(blocks), List.copyOf(tags)));
        }
        return result;
    }

    /** The catalogue data - compatibility table and resonances. */
    public record Catalog(Map<Principle, List<ObjectKind>> compatibility, List<ContentSet.Resonance> resonances) {

        /** The full content set; uses the default compatibility when none was given. */
        public ContentSet content() {
            // Only an empty table triggers the default; a table with even one principle is used
            // exactly as given.
            return ContentSet.full(compatibility.isEmpty() ? ContentSet.defaultCompatibility() : compatibility,
                    resonances);
        }
    }

    /** Reads compatibility and resonances from the catalogue data. */
    public static Catalog catalog(JsonObject json) {
        // An EnumMap orders its principles by enum declaration, not by their order in the JSON.
        Map<Principle, List<ObjectKind>> compat = new EnumMap<>(Principle.class);
        JsonObject table = json.getAsJsonObject("compatibility");
        if (table != null) {
            for (Map.Entry<String, JsonElement> e : table.entrySet()) {
                // Keys are matched against Principle::id, not the enum constant name, so an
                // unknown key throws.
                Principle principle = enumById(Principle.values(), e.getKey(), Principle::id);
                List<ObjectKind> objects = new ArrayList<>();
                for (JsonElement o : e.getValue().getAsJsonArray()) {
                    objects.add(enumById(ObjectKind.values(), o.getAsString(), ObjectKind::id));
                }
                compat.put(principle, List.copyOf(objects));
            }
        }

        List<ContentSet.Resonance> resonances = new ArrayList<>();
        // The resonances array is optional; without it, the catalogue gets an empty list.
        JsonArray list = json.getAsJsonArray("resonances");
        if (list != null) {
            for (JsonElement r : list) {
                JsonObject resonance = r.getAsJsonObject();
                // The budget bonus defaults to 0 and the flourish to an empty string. The fifth
                // argument is always false for resonances read from JSON.
                resonances.add(new ContentSet.Resonance(
                        resonance.get("id").getAsString(),
                        enumById(Principle.values(), resonance.get("principle").getAsString(), Principle::id),
                        Element.byId(resonance.get("element").getAsString()),
                        get(resonance, "budget_bonus", 0),
                        false,
                        resonance.has("flourish") ? resonance.get("flourish").getAsString() : ""));
            }
        }
        // The resonance list is unmodifiable, but the compatibility EnumMap is passed on as it is.
        return new Catalog(compat, List.copyOf(resonances));
    }

    /**
     * Linear search that compares each constant's id, from idOf, case-sensitively with the given
     * text. The first match wins, and no match throws IllegalArgumentException naming the id.
     */
    private static <E> E enumById(E[] values, String id, Function<E, String> idOf) {
        for (E e : values) {
            if (idOf.apply(e).equals(id)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown id: " + id);
    }

    /** Reads the price list; missing values fall back to the defaults. */
    public static BudgetPrices budget(JsonObject json) {
        // Each price falls back to its value in DEFAULT, so a partial file overrides only the keys
        // it lists, and an empty object gives prices equal to DEFAULT's.
        BudgetPrices d = BudgetPrices.DEFAULT;
        // The argument order has to match the BudgetPrices constructor, because every value is a
        // double and a swap would still compile.
        return new BudgetPrices(
                get(json, "damage", d.damage()),
                get(json, "control_second", d.controlSecond()),
                get(json, "stop_second", d.stopSecond()),
                get(json, "radius_block", d.radiusBlock()),
                get(json, "reach_per_4_blocks", d.reachPerFourBlocks()),
                get(json, "duration_second", d.durationSecond()),
                get(json, "extra_target", d.extraTarget()),
                get(json, "cooldown_second", d.cooldownSecond()),
                get(json, "primary_budget", d.primaryBudget()),
                get(json, "passive_budget", d.passiveBudget()),
                get(json, "pure_bonus", d.pureBonus()));
    }

    private static double get(JsonObject json, String key, double fallback) {
        // has is also true for an explicit JSON null, and getAsDouble then throws. A numeric
        // string such as "2.5" is parsed to 2.5.
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }
}
