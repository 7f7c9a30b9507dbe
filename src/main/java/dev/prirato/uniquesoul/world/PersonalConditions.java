package dev.prirato.uniquesoul.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Personal conditions: templates parsed from data files, and one condition
 * generated per player from their leading axis.
 */
public final class PersonalConditions {
    private PersonalConditions() {
    }

    /** What a condition asks the player to do. */
    public enum Objective {
        RISE_FROM_DEPTH,
        VISIT_BIOMES,
        CLEAN_KILLS,
        ENDURE,
        PLACE_DISTINCT,
        REDSTONE_DISTINCT,
        CARE,
        NIGHT_LORE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Objective byId(String id) {
            return valueOf(id.toUpperCase(Locale.ROOT));
        }
    }

    /** A condition template parsed from data. */
    public record Template(String id, Axis axis, Objective objective, int count, int seconds, boolean coop) {
    }

    /** The generated condition for one player. */
    public record Condition(String template, Objective objective, int count, int seconds, Element element, boolean coop) {
        public String hintKey() {
            return "uniquesoul.condition_hint." + template;
        }
    }

    /** Strict parsing; a missing required field throws. */
    public static Template parse(String id, JsonObject json) {
        return new Template(id,
                Axis.byId(json.get("axis").getAsString()),
                Objective.byId(json.get("objective").getAsString()),
                json.get("count").getAsInt(),
                json.has("seconds") ? json.get("seconds").getAsInt() : 0,
                json.has("coop") && json.get("coop").getAsBoolean());
    }

    public static List<Template> parseAll(Map<String, JsonElement> files) {
        List<Template> result = new ArrayList<>();
        files.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(e -> {
                    String name = e.getKey();
                    String id = name.substring(name.lastIndexOf('/') + 1).replace(".json", "");
                    result.add(parse(id, e.getValue().getAsJsonObject()));
                });
        return result;
    }

    /**
     * Deterministically generates the condition for one player: the
     * leading axis selects the template pool; if that pool is empty, any
     * template may stand in. Returns null only for an empty template set.
     */
    public static Condition generate(List<Template> templates, Axis leading, Element element, long seed) {
        List<Template> fitting = templates.stream().filter(t -> t.axis() == leading).toList();
        if (fitting.isEmpty()) {
            fitting = templates;
        }
        if (fitting.isEmpty()) {
            return null;
        }
        Template t = fitting.get(SoulRandom.stream(seed, "personal_condition").nextInt(fitting.size()));
        return new Condition(t.id(), t.objective(), t.count(), t.seconds(), element, t.coop());
    }
}
