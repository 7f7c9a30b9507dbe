package dev.prirato.uniquesoul.generator;

import java.util.List;
import java.util.Map;

/**
 * The dictionary slice the name generator reads. Adjectives are keyed by element (or
 * {@code pure}) and by principle; soul nouns by form, form/manner and swarm; ability nouns by
 * principle, principle/object and principle/ultimate. Resonance names are looked up directly.
 */
public record NameDictionary(
    Map<String, List<Adjective>> adjectives,
    Map<String, List<Noun>> soulNouns,
    Map<String, List<Noun>> abilityNouns,
    Map<String, String> resonances) {

    public static final NameDictionary EMPTY = new NameDictionary(Map.of(), Map.of(), Map.of(), Map.of());

    public enum Gender { M, F, N, P }

    public record Adjective(String m, String f, String n, String p) {

        /** The adjective agreed with the gender of the noun it precedes (three genders + plural). */
        public String agree(Gender gender) {
            return switch (gender) {
                case M -> m;
                case F -> f;
                case N -> n;
                case P -> p;
            };
        }
    }

    public record Noun(String word, Gender gender) {}

    public List<Adjective> adjectives(String key) {
        return adjectives.getOrDefault(key, List.of());
    }

    public List<Noun> soulNouns(String key) {
        return soulNouns.getOrDefault(key, List.of());
    }

    public List<Noun> abilityNouns(String key) {
        return abilityNouns.getOrDefault(key, List.of());
    }
}
