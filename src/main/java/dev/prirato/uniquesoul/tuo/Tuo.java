package dev.prirato.uniquesoul.tuo;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common talents and deviations: their tables, offers, the innate pick
 * (innate up to {@value #MAX_INNATE}, acquired up to {@value #MAX_ACQUIRED})
 * and element affinities.
 */
public final class Tuo {

    private Tuo() {
    }

    /** A common talent; active ones have a cooldown. */
    public record Talent(String id, boolean active, boolean wip, int cooldownTicks) {
    }

    /**
     * A deviation with its underside load and cooldown; an underside with a
     * load above zero is an ultimate ({@link #undersideIsUltimate}).
     */
    public record Deviation(String id, boolean innate, boolean toggleable, boolean enabled,
                            int undersideLoad, int undersideCooldownTicks) {
        public boolean undersideIsUltimate() {
            return undersideLoad > 0;
        }
    }

    // ---- tables ---------------------------------------------------------

    public static final Map<String, Talent> TALENTS = new LinkedHashMap<>();
    public static final Map<String, Deviation> DEVIATIONS = new LinkedHashMap<>();
    // talents offered for each axis, in order.
    public static final Map<Axis, List<String>> AXIS_TALENTS = new EnumMap<>(Axis.class);
    /** Pairs of deviations that can't be owned together. */
    public static final List<Set<String>> INCOMPATIBLE =
            List.of(Set.of("o06", "o11"), Set.of("o05", "o10"));
    public static final int MAX_INNATE = 1;
    public static final int MAX_ACQUIRED = 2;

    static {
        // Static initialisers run in text order, so the maps filled here must stay declared above
        // this block.
        talent("t01", false, false, 0);
        talent("t02", false, false, 0);
        talent("t03", true, false, 400);
        talent("t04", true, false, 200);
        talent("t05", false, false, 0);
        talent("t06", true, false, 400);
        talent("t07", false, false, 0);
        talent("t08", true, false, 300);
        talent("t09", false, false, 0);
        talent("t10", true, false, 200);
        talent("t11", false, false, 0);
        talent("t12", true, false, 600);

        // underside loads and cooldowns in ticks
        deviation("o01", true, false, true, 40, 1200);
        deviation("o02", false, true, true, 60, 1800);
        deviation("o03", true, false, true, 50, 900);
        deviation("o04", false, true, true, 60, 1800);
        deviation("o05", true, true, true, 55, 1500);
        deviation("o06", false, false, true, 60, 1800);
        deviation("o07", true, false, true, 0, 500);
        deviation("o08", false, true, true, 0, 800);
        deviation("o09", true, true, true, 0, 600);
        deviation("o10", false, false, true, 0, 1000);
        deviation("o11", true, true, true, 0, 400);
        deviation("o12", false, true, true, 0, 1200);
        deviation("o13", false, false, true, 0, 12000);
        AXIS_TALENTS.put(Axis.PATH, List.of("t03", "t04"));
        AXIS_TALENTS.put(Axis.ONSLAUGHT, List.of("t12", "t02"));
        AXIS_TALENTS.put(Axis.ENDURANCE, List.of("t02", "t05"));
        AXIS_TALENTS.put(Axis.CREATION, List.of("t01", "t08"));
        AXIS_TALENTS.put(Axis.DEPTHS, List.of("t08", "t04"));
        AXIS_TALENTS.put(Axis.MECHANISM, List.of("t07", "t09"));
        AXIS_TALENTS.put(Axis.BOND, List.of("t06", "t11"));
        AXIS_TALENTS.put(Axis.MYSTERY, List.of("t10", "t09"));
    }

    private static void talent(String id, boolean active, boolean wip, int cooldownTicks) {
        TALENTS.put(id, new Talent(id, active, wip, cooldownTicks));
    }

    private static void deviation(String id, boolean innate, boolean toggleable, boolean enabled,
                                  int undersideLoad, int undersideCooldownTicks) {
        DEVIATIONS.put(id, new Deviation(id, innate, toggleable, enabled, undersideLoad, undersideCooldownTicks));
    }

    // ---- crossing -------------------------------------------------------

    /** How many of the thresholds the raw axis value has reached. */
    public static int thresholdsCrossed(double rawAxis, double[] thresholds) {
        int n = 0;
        // Counts every threshold reached, so the array need not be sorted. A value equal to a
        // threshold counts, and an empty array gives 0.
        for (double t : thresholds) if (rawAxis >= t) n++;
        return n;
    }

    /**
     * Offer for meditation: the carried talent, then the axis's talents not
     * yet owned, up to two in all; talents in development are skipped.
     */
    public static List<String> offer(Axis axis, Set<String> owned, String carried) {
        List<String> result = new ArrayList<>();
        // The carried talent takes the first of the two places, so only one axis talent can follow
        // it.
        if (carried != null && !carried.isEmpty() && !owned.contains(carried)
                && !TALENTS.get(carried).wip()) {
            result.add(carried);
        }
        for (String id : AXIS_TALENTS.getOrDefault(axis, List.of())) {
            if (result.size() >= 2) break;
            // Skips a carried talent that is also on the axis list, so no id is offered twice. For
            // example, DEPTHS with t04 owned and t12 carried gives [t12, t08].
            if (!owned.contains(id) && !result.contains(id) && !TALENTS.get(id).wip()) {
                result.add(id);
            }
        }
        return result;
    }

    /** Innate deviation, a weighted pick from the profile. */
    public static String innateKind(Profile p, long seed) {
        // Every weight starts at 0.5, so no kind ever drops to zero. With polarity 0, a side term
        // gives 0.5 + 0.125 * 1 * 4 = 1.0.
        double side = 0.125;
        Map<String, Double> w = new LinkedHashMap<>();
        w.put("o01", 0.5 + p.share(Axis.MYSTERY) * 6);
        w.put("o03", 0.5 + (1 - p.breadth()) * 2);       // eye
        w.put("o05", 0.5 + side * (1 - p.polarity(Polarity.TEMPO)) * 4);      // mountain
        w.put("o07", 0.5 + side * (1 - p.polarity(Polarity.TEMPO)) * 4);      // blow
        w.put("o09", 0.5 + p.share(Axis.MECHANISM) * 4);   // measure
        w.put("o11", 0.5 + side * (1 - p.polarity(Polarity.COMMUNITY)) * 4);    // solitude
        // Insertion order fixes which index maps to which id, so reordering the puts changes the
        // pick for the same seed.
        List<String> ids = new ArrayList<>(w.keySet());
        double[] weights = new double[ids.size()];
        for (int i = 0; i < weights.length; i++) weights[i] = w.get(ids.get(i));
        // The named stream makes the pick repeat for the same seed.
        return ids.get(SoulRandom.stream(seed, "innate_kind").weightedIndex(weights));
    }

    /**
     * Can this deviation be added now: known, enabled, not owned yet, a free
     * slot of its kind, and no incompatible deviation owned.
     */
    public static boolean canAdd(String id, List<String> innate, List<String> acquired) {
        Deviation d = DEVIATIONS.get(id);
        if (d == null || !d.enabled() || innate.contains(id) || acquired.contains(id)) {
            return false;
        }
        // The deviation's own kind decides which slot limit applies.
        if (d.innate() ? innate.size() >= MAX_INNATE : acquired.size() >= MAX_ACQUIRED) {
            return false;
        }
        for (Set<String> pair : INCOMPATIBLE) {
            // The id itself is known not to be owned here, so a match can only be its partner in
            // the pair.
            if (pair.contains(id)
                    && (pair.stream().anyMatch(innate::contains) || pair.stream().anyMatch(acquired::contains))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-element affinity multipliers: talent ×1.25, deviation ×1.5,
     * capped at 2.0.
     */
    public static double[] affinityMultipliers(List<String> owned,
                                               Map<String, Element> affinities,
                                               double[] traces) {
        double[] m = new double[Element.COUNT];
        Arrays.fill(m, 1.0);
        for (String id : owned) {
            // Uses containsKey because a null value means "flame or sprout" and must not be read
            // as absent.
            if (!affinities.containsKey(id)) continue;
            Element e = affinities.get(id);
            // no fixed element: whichever of flame and sprout has the larger trace.
            if (e == null) e = traces[Element.FLAME.ordinal()]
                    >= traces[Element.SPROUT.ordinal()] ? Element.FLAME : Element.SPROUT;
            // Ids starting with "o" count as deviations and all others as talents.
            m[e.ordinal()] *= id.startsWith("o") ? DEVIATION_AFFINITY : TALENT_AFFINITY;
        }
        // The cap comes after all factors are applied. Two deviations on one element give 2.25,
        // which becomes 2.0, while a talent and a deviation give 1.875, which stays.
        for (int i = 0; i < m.length; i++) m[i] = Math.min(MAX_AFFINITY, m[i]);
        return m;
    }

    /** Copy of the profile with traces multiplied and their shares renormalized. */
    public static Profile withAffinity(Profile p, double[] multipliers) {
        // The clone leaves the source profile's traces untouched. The multipliers need at least as
        // many entries as the traces.
        double[] traces = p.traces().clone();
        double total = 0;
        for (int i = 0; i < traces.length; i++) {
            traces[i] *= multipliers[i];
            total += traces[i];
        }
        double[] shares = new double[traces.length];
        // When the total is 0, every share stays 0. Traces [2, 2] with multipliers [1.5, 1] become
        // [3, 2], with shares [0.6, 0.4].
        for (int i = 0; i < traces.length && total > 0; i++) shares[i] = traces[i] / total;
        return new Profile(p.shares(), p.experience(), p.rawAxes(), p.polarities(),
                p.breadth(), traces, shares, p.alpha(), p.playHours(), p.topSources());
    }

    /** Affinity table; null means the stronger of flame and sprout. */
    public static Map<String, Element> defaultAffinities() {
        Map<String, Element> m = new LinkedHashMap<>();
        m.put("t02", Element.STONE);
        m.put("t03", Element.WIND);
        m.put("t07", Element.ECHO);
        m.put("t09", Element.SPARK);
        // A null entry makes the element follow the current larger trace of flame or sprout.
        m.put("t11", null);
        m.put("o01", Element.ECHO);
        m.put("o02", Element.FLAME);
        m.put("o04", Element.ECHO);
        m.put("o05", Element.STONE);
        m.put("o06", Element.VOID);
        m.put("o07", Element.FROST);
        m.put("o09", Element.SPARK);
        m.put("o10", Element.VOID);
        return m;
    }

    // ---- names ----------------------------------------------------------

    public static final Map<String, String[]> UNDERSIDE_NAMES = Map.ofEntries(
            // [ru, en]
            Map.entry("o01", new String[]{"Сквозь стекло", "Through the Glass"}),
            Map.entry("o02", new String[]{"Пир", "Feast"}),
            Map.entry("o03", new String[]{"Игольное ушко", "Needle's Eye"}),
            Map.entry("o04", new String[]{"Возврат всей боли", "All the Pain Returned"}),
            Map.entry("o05", new String[]{"Гора", "Mountain"}),
            Map.entry("o06", new String[]{"Тишина", "Silence"}),
            Map.entry("o07", new String[]{"Запоздалый удар", "Belated Blow"}),
            Map.entry("o08", new String[]{"Грань наизнанку", "Edge Inside Out"}),
            Map.entry("o09", new String[]{"Безупречный такт", "Flawless Measure"}),
            Map.entry("o10", new String[]{"Тень остаётся", "The Shadow Stays"}),
            Map.entry("o11", new String[]{"Одиночество", "Solitude"}),
            Map.entry("o12", new String[]{"Без имени", "Nameless"}),
            Map.entry("o13", new String[]{"Через край", "Over the Edge"}));

    // ---- affinity constants ---------------------------------------------

    /** Affinity multipliers: talent ×1.25, deviation ×1.5. */
    public static final double TALENT_AFFINITY = 1.25;
    public static final double DEVIATION_AFFINITY = 1.5;
    /** Cap on one element's affinity multiplier. */
    public static final double MAX_AFFINITY = 2.0;

}
