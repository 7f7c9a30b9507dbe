/*
 * Builds display names for a soul and its abilities from a NameDictionary by pairing an adjective
 * with a noun, with the adjective agreeing with the noun's gender. Each lookup falls back from the
 * most specific dictionary key to broader ones, and to a name made from ids when entries are
 * missing. Random choices come from a SoulRandom stream built from the seed and a label holding
 * the awakening index, plus the slot for abilities.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Dictionary-driven naming: adjective × noun with agreement; resonance names take precedence. */
public final class NameGenerator {

    private NameGenerator() {}

    /** The three candidate core names. */
    public static List<String> soulNames(NameDictionary dict, Form form, Manner manner,
                                         Principle principle, Element element,
                                         long seed, int awakeningIndex) {
        // Delegates with swarm set to false, so only the form/manner and form nouns are used.
        return soulNames(dict, form, false, manner, principle, element, seed, awakeningIndex);
    }

    /** Swarm nouns ({@code swarm/<form>}, {@code swarm}) lead; otherwise {@code <form>/<manner>} and {@code <form>}. */
    public static List<String> soulNames(NameDictionary dict, Form form, boolean swarm, Manner manner,
                                         Principle principle, Element element,
                                         long seed, int awakeningIndex) {
        SoulRandom rng = SoulRandom.stream(seed, "names#" + awakeningIndex);
        List<NameDictionary.Adjective> adjectives = new ArrayList<>(
            dict.adjectives(element == null ? "pure" : element.id()));
        adjectives.addAll(dict.adjectives(principle.id()));
        List<NameDictionary.Noun> nouns = new ArrayList<>();
        if (swarm) {
            nouns.addAll(dict.soulNouns("swarm/" + form.id())); // the swarm sub-class leads
            nouns.addAll(dict.soulNouns("swarm"));
        }
        // Also reached when swarm is set but both swarm keys returned nothing.
        if (nouns.isEmpty()) {
            nouns.addAll(dict.soulNouns(form.id() + "/" + manner.id()));
            nouns.addAll(dict.soulNouns(form.id()));
        }
        Set<String> names = new LinkedHashSet<>();
        if (adjectives.isEmpty() || nouns.isEmpty()) {
            names.add(capitalise(form.id() + " " + principle.id())); // fallback when the dictionary has no entries
        } else {
            // Duplicate pairings collapse in the set, so after 40 draws there may still be fewer
            // than three names.
            for (int tries = 0; tries < 40 && names.size() < 3; tries++) {
                NameDictionary.Noun noun = rng.pick(nouns);
                NameDictionary.Adjective adjective = rng.pick(adjectives);
                names.add(capitalise(adjective.agree(noun.gender()) + " " + noun.word()));
            }
        }
        List<String> result = new ArrayList<>(names);
        // The set holds at least one name here, so padding appends numerals to the first one: "Ash
        // Wolf" alone becomes "Ash Wolf", "Ash Wolf II", "Ash Wolf III".
        while (result.size() < 3) {
            result.add(result.getFirst() + " " + "I".repeat(result.size() + 1));
        }
        return List.copyOf(result.subList(0, 3));
    }

    /** Ability name: the resonance name when one exists, else adjective × noun by object. */
    public static String abilityName(NameDictionary dict, Principle principle, ObjectKind object,
                                     Element element, String resonance,
                                     long seed, int awakeningIndex, String slot) {
        // A known resonance key wins outright, before any random draw.
        if (resonance != null && dict.resonances().containsKey(resonance)) {
            return dict.resonances().get(resonance);
        }
        SoulRandom rng = SoulRandom.stream(seed, "ability_name#" + awakeningIndex + "/" + slot);
        List<NameDictionary.Noun> nouns = new ArrayList<>(
            "ultimate".equals(slot) ? dict.abilityNouns(principle.id() + "/ultimate") : List.of());
        if (nouns.isEmpty()) nouns.addAll(dict.abilityNouns(principle.id() + "/" + object.id()));
        if (nouns.isEmpty()) nouns.addAll(dict.abilityNouns(principle.id()));
        List<NameDictionary.Adjective> adjectives = dict.adjectives(element == null ? "pure" : element.id());
        if (nouns.isEmpty() || adjectives.isEmpty()) {
            return capitalise(principle.id()); // fallback when the dictionary has no entries
        }
        NameDictionary.Noun noun = rng.pick(nouns);
        return capitalise(rng.pick(adjectives).agree(noun.gender()) + " " + noun.word());
    }

    private static String capitalise(String s) {
        if (s.isEmpty()) {
            return s;
        }
        // Reads the first code point rather than the first char, so a leading supplementary
        // character is uppercased whole.
        int first = s.codePointAt(0);
        return new StringBuilder().appendCodePoint(Character.toUpperCase(first))
            .append(s.substring(Character.charCount(first))).toString();
    }
}
