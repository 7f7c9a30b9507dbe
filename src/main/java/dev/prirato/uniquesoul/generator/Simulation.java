/*
 * Runs many soul generations from derived seeds and tallies what came out. run draws one long per
 * iteration from a SoulRandom stream keyed by the base seed, turns it into a GenerationInput
 * through the caller's function, and passes that to SoulGenerator.generate. It then counts forms,
 * principles, principle/object pairs, elements, resonances, sparks and several flag conditions.
 * batch wraps run, mixing reference profiles with synthetic ones from randomProfile. Report
 * renders the tallies as JSON, CSV or summary lines.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

/**
 * Прогон N сидов без клиента со сводкой
 * по формам, принципам, объектам, стихиям, резонансам и искрам.
 */
public final class Simulation {
    private Simulation() {
    }

    /**
     * Builds a synthetic profile from the seed alone, so the same seed always yields the same
     * profile.
     */
    public static Profile randomProfile(long seed) {
        SoulRandom r = SoulRandom.stream(seed, "simulation_profile");
        double[] shares = new double[Axis.COUNT];
        double total = 0;
        for (int i = 0; i < shares.length; i++) {
            // -log(1 - u) with u in [0, 1) is an exponential draw, and 1 - u is never zero, so log
            // stays finite; normalising such draws spreads the axis shares uniformly over all
            // splits that sum to 1.
            shares[i] = -Math.log(1.0 - r.nextDouble());
            total += shares[i];
        }
        for (int i = 0; i < shares.length; i++) {
            shares[i] /= total;
        }
        double[] polarities = new double[Polarity.COUNT];
        for (int i = 0; i < polarities.length; i++) {
            // The argument lies in [-1.5, 1.5), so tanh keeps each polarity within about (-0.905,
            // 0.905).
            polarities[i] = Math.tanh((r.nextDouble() * 2 - 1) * 1.5);
        }
        double[] traces = new double[Element.COUNT];
        double traceTotal = 0;
        for (int i = 0; i < traces.length; i++) {
            // Each element gets a trace with probability 0.6, an exponential draw scaled to mean
            // 3; the second draw happens only on that branch, so changing this alters every later
            // value in the stream.
            traces[i] = r.nextDouble() < 0.6 ? -Math.log(1.0 - r.nextDouble()) * 3.0 : 0;
            traceTotal += traces[i];
        }
        double[] elementShares = new double[Element.COUNT];
        // When no element received a trace, traceTotal is 0 and elementShares stays all zero
        // instead of dividing by zero.
        for (int i = 0; i < traces.length && traceTotal > 0; i++) {
            elementShares[i] = traces[i] / traceTotal;
        }
        double breadth = r.nextDouble();
        return new Profile(shares, shares.clone(), shares.clone(), polarities, breadth,
                traces, elementShares, 0.2, 20.0, Map.of());
    }

    public record Report(int count,
                         Map<String, Integer> forms,
                         Map<String, Integer> principles,
                         Map<String, Integer> objects,
                         Map<String, Integer> elements,
                         Map<String, Integer> resonances,
                         Map<String, Integer> sparks,
                         int fallbacks,
                         int overBudget,
                         int missingModes,
                         int ultimate,
                         double meanSwarmChance) {
        /**
         * Fraction of runs with the key, e.g. 25 of 100 gives 0.25; missing keys and an empty
         * report give 0.
         */
        public double share(Map<String, Integer> map, String key) {
            return count == 0 ? 0 : (double) map.getOrDefault(key, 0) / count;
        }

        public String toJson() {
            StringBuilder b = new StringBuilder("{\n");
            b.append("  \"count\": ").append(count).append(",\n");
            b.append("  \"fallbacks\": ").append(fallbacks).append(",\n");
            b.append("  \"over_budget\": ").append(overBudget).append(",\n");
            b.append("  \"missing_modes\": ").append(missingModes).append(",\n");
            b.append("  \"ultimate_primary\": ").append(ultimate).append(",\n");
            // Locale.ROOT forces a dot decimal separator, so the number stays valid JSON under any
            // default locale.
            b.append("  \"mean_swarm_chance\": ").append(String.format(Locale.ROOT, "%.4f", meanSwarmChance)).append(",\n");
            map(b, "forms", forms, true);
            map(b, "principles", principles, true);
            map(b, "objects", objects, true);
            map(b, "elements", elements, true);
            map(b, "resonances", resonances, true);
            // sparks is the last member, so it is written without a trailing comma.
            map(b, "sparks", sparks, false);
            return b.append("}\n").toString();
        }

        public String toCsv() {
            StringBuilder b = new StringBuilder("group,value,count,share\n");
            csv(b, "form", forms);
            csv(b, "principle", principles);
            csv(b, "object", objects);
            csv(b, "element", elements);
            csv(b, "resonance", resonances);
            csv(b, "spark", sparks);
            return b.toString();
        }

        public List<String> summaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("n=" + count + " fallback=" + fallbacks + " over_budget=" + overBudget
                    + " missing_modes=" + missingModes + " ultimate=" + ultimate);
            lines.add("forms " + percent(forms));
            lines.add("principles " + percent(principles));
            lines.add("elements " + percent(elements));
            lines.add("resonances " + percent(resonances));
            lines.add("sparks " + percent(sparks));
            return lines;
        }

        private String percent(Map<String, Integer> map) {
            StringBuilder b = new StringBuilder();
            // Math.max(1, count) avoids division by zero; e.g. v = 3 and count = 40 give "7.5%".
            map.forEach((k, v) -> b.append(k).append(' ')
                    .append(String.format(Locale.ROOT, "%.1f%%", 100.0 * v / Math.max(1, count))).append("  "));
            return b.toString().trim();
        }

        private void map(StringBuilder b, String key, Map<String, Integer> map, boolean comma) {
            b.append("  \"").append(key).append("\": {");
            int i = 0;
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                // The first entry gets no separator; each later one is prefixed with ", ".
                b.append(i++ == 0 ? "" : ", ").append('"').append(e.getKey()).append("\": ").append(e.getValue());
            }
            b.append('}').append(comma ? ",\n" : "\n");
        }

        private void csv(StringBuilder b, String group, Map<String, Integer> map) {
            map.forEach((k, v) -> b.append(group).append(',').append(k).append(',').append(v).append(',')
                    .append(String.format(Locale.ROOT, "%.4f", (double) v / Math.max(1, count))).append('\n'));
        }
    }

    /**
     * count may be 0, which yields empty maps and a mean swarm chance of 0.
     */
    public static Report run(int count, long baseSeed, LongFunction<GenerationInput> inputs) {
        // TreeMap keeps keys sorted, so JSON, CSV and summary output list them in a stable order.
        Map<String, Integer> forms = new TreeMap<>();
        Map<String, Integer> principles = new TreeMap<>();
        Map<String, Integer> objects = new TreeMap<>();
        Map<String, Integer> elements = new TreeMap<>();
        Map<String, Integer> resonances = new TreeMap<>();
        Map<String, Integer> sparks = new TreeMap<>();
        int fallbacks = 0;
        int overBudget = 0;
        int missingModes = 0;
        int ultimate = 0;
        double swarmChanceSum = 0;
        // The seed stream depends only on baseSeed, so repeating a run with the same baseSeed and
        // input function reproduces the same report.
        SoulRandom seeds = SoulRandom.stream(baseSeed, "simulation_seeds");
        for (int i = 0; i < count; i++) {
            GenerationInput input = inputs.apply(seeds.nextLong());
            SoulSpec spec = SoulGenerator.generate(input);
            forms.merge(spec.formKind(), 1, Integer::sum);
            principles.merge(spec.principle().id(), 1, Integer::sum);
            // Objects are keyed as principle id, slash, object id, so one object id under two
            // principles is counted separately.
            objects.merge(spec.principle().id() + "/" + spec.object().id(), 1, Integer::sum);
            // A spec without a primary element is counted under "pure".
            elements.merge(spec.primaryElement() == null ? "pure" : spec.primaryElement().id(), 1, Integer::sum);
            // Resonances are counted only when present, so their total can be below count.
            if (spec.primary().resonance() != null) {
                resonances.merge(spec.primary().resonance(), 1, Integer::sum);
            }
            sparks.merge(spec.spark().param(), 1, Integer::sum);
            if (spec.fallback()) {
                fallbacks++;
            }
            // The 1e-6 tolerance ignores floating-point rounding; only spending beyond the budget
            // by more than that counts.
            if (spec.primary().spent() > spec.primary().budget() + 1e-6) {
                overBudget++;
            }
            // Counted once when either mode is absent, not twice when both are.
            if (!spec.primary().hasCombatMode() || !spec.primary().hasPeacefulMode()) {
                missingModes++;
            }
            if (spec.primary().isUltimate()) {
                ultimate++;
            }
            swarmChanceSum += spec.swarmChance();
        }
        return new Report(count, forms, principles, objects, elements, resonances, sparks,
                fallbacks, overBudget, missingModes, ultimate, count == 0 ? 0 : swarmChanceSum / count);
    }

    /**
     * Каждый четвёртый профиль берётся из references (если они есть), остальные — синтетические.
     */
    public static Report batch(int count, long baseSeed, List<Profile> references,
                               BiFunction<Long, Profile, GenerationInput> factory) {
        // A single-entry map under key 0L acts as a mutable counter the lambda can update; merge
        // returns the new value, so index starts at 1.
        Map<Long, Integer> counter = new LinkedHashMap<>();
        return run(count, baseSeed, seed -> {
            int index = counter.merge(0L, 1, Integer::sum);
            // Indices 4, 8, 12 use reference index/4 modulo the list size; with two references
            // they pick entries 1, 0, 1. An empty list makes every profile synthetic.
            Profile profile = !references.isEmpty() && index % 4 == 0
                    ? references.get((index / 4) % references.size())
                    : randomProfile(seed);
            // The same seed feeds both randomProfile and the factory.
            return factory.apply(seed, profile);
        });
    }
}
