/*
 * Builds a soul specification from a world seed, a play profile and an awakening index. Profile
 * shares and polarities become weight maps, and pick draws from them on SoulRandom substreams
 * named by salt strings. generate runs up to MAX_ATTEMPTS passes of attempt, in which form, swarm,
 * principle, object, elements and traits are drawn in turn. The resulting Params is then edited
 * once by applySpark and turned by build into ability, passives, look and names. validate enforces
 * the hard rules, and when every pass is rejected, fallback builds a fixed parameter set per form.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The specification generator. A pure function of {@code world seed + play profile
 * + awakening index}. Every draw uses its own {@link SoulRandom#stream} substream
 * so parallel substreams stay independent.
 */
public final class SoulGenerator {

    /**
     * Written into every SoulSpec that build creates, fallback specs included.
     */
    public static final int VERSION = 3;

    // Tuning constants.
    public static final int SWARM_MIN = 3;
    /**
     * SWARM_MIN and SWARM_MAX are an inclusive range: attempt draws 3 + nextInt(4), giving 3 to 6
     * units, and validate checks the same bounds.
     */
    public static final int SWARM_MAX = 6;
    /**
     * Also recorded as the attempt count of a fallback spec, and it keys the fallback's budget
     * substream.
     */
    public static final int MAX_ATTEMPTS = 8;
    /**
     * Sharpened picks raise each weight to the power 1/0.5 = 2, so weights 0.4 and 0.2 become 0.16
     * and 0.04, and the 2:1 odds turn into 4:1.
     */
    public static final double TEMPERATURE = 0.5;
    /**
     * ELEMENT_MIN_SHARE through SECOND_ELEMENT_RATIO drive the element election in elements and
     * elementThreshold.
     */
    public static final double ELEMENT_MIN_SHARE = 0.12;
    public static final double ELEMENT_MIN_TRACE = 0.5;
    public static final double ELEMENT_EARLY_TRACE = 0.08;
    public static final double ELEMENT_FULL_HOURS = 3.0;
    public static final double ELEMENT_EARLY_LEAD = 1.3;
    public static final double SECOND_ELEMENT_RATIO = 0.6;
    /** Reserved cost color that the soul glow must not resemble. */
    public static final int COST_COLOR = 0xEF7895;
    /**
     * A glow colour whose RGB distance to COST_COLOR is below this value is replaced with the
     * pure-power cyan in look.
     */
    public static final double COST_COLOR_MIN_DISTANCE = 60.0;
    /** Baseline so no form weight collapses to exactly zero. */
    public static final double FORM_FLOOR = 0.08;

    /**
     * Only static methods; no instances.
     */
    private SoulGenerator() {}

    // region Driver

    public static SoulSpec generate(GenerationInput in) {
        // The attempt index changes every substream salt, so each pass rerolls with fresh draws
        // rather than repeating the rejected one.
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            SoulSpec spec = attempt(in, attempt);
            // A null from attempt means an empty weight map; a non-null spec must still pass the
            // hard rules.
            if (spec != null && validate(spec, in.content())) return spec;
        }
        // Reached only after all MAX_ATTEMPTS passes were rejected.
        return fallback(in);
    }

    /** One pipeline pass. {@code null} = rejected, reroll with the next attempt. */
    private static SoulSpec attempt(GenerationInput in, int attempt) {
        Profile p = in.profile();
        ContentSet c = in.content();
        // For awakening 2, attempt 0 uses salts like "generation#2/form", and attempt 1 uses
        // "generation#2/form/1".
        String prefix = "generation#" + in.awakeningIndex() + "/";
        String suffix = attempt == 0 ? "" : "/" + attempt;

        // The forced form overrides the draw only when the content enables it. Otherwise a null
        // from pick (no forms enabled) rejects the pass.
        Form form = pick(formWeights(p, c), stream(in, prefix + "form" + suffix), true);
        if (in.forcedForm() != null && c.forms().contains(in.forcedForm())) form = in.forcedForm();
        if (form == null) return null;
        double swarmChance = swarmChance(p);
        SoulRandom swarmRandom = stream(in, prefix + "swarm" + suffix);
        // Because of short-circuiting, the swarm substream is only read when the gate passes, and
        // units then comes from the same substream right after the chance roll.
        boolean swarm = swarmAllowed(in, form)
                && swarmRandom.nextDouble() < swarmChance;
        int units = swarm ? SWARM_MIN + swarmRandom.nextInt(SWARM_MAX - SWARM_MIN + 1) : 0;
        // Principle weights depend on the chosen form through formAffinity, so form must be drawn
        // first.
        Principle principle = pick(
                principleWeights(p, c, form), stream(in, prefix + "principle" + suffix), true);
        if (principle == null) return null;
        // Objects are drawn unsharpened, from only the objects the content lists for the chosen
        // principle.
        ObjectKind object = pick(
                objectWeights(p, c, principle), stream(in, prefix + "object" + suffix), false);
        if (object == null) return null;
        // Elements involve no randomness, so every attempt gets the same primary and second.
        Element[] elements = elements(p, c);
        // Range, condition and manner all read this one substream in that order. Reordering the
        // three picks changes every result.
        SoulRandom traits = stream(in, prefix + "traits" + suffix);
        Map<Range, Double> rangeWeights = rangeWeights(p, c, form);
        // The CLOSE boost applies only if the form left CLOSE in the map.
        if (in.tuo().contains("o05")) {
            rangeWeights.computeIfPresent(Range.CLOSE, (k, v) -> v * 1.5);
        }
        Range range = pick(rangeWeights, traits, false);
        // Condition weights are filtered by the range just drawn, so the pair satisfies the
        // condition/range rule that validate checks.
        Condition condition = pick(conditionWeights(p, c, range), traits, false);
        Manner manner = pick(mannerWeights(p, c), traits, false);
        // Any empty map (every option filtered out) rejects the pass.
        if (range == null || condition == null || manner == null) return null;

        Params params = new Params(form, principle, object, elements[0], elements[1],
                range, condition, manner);
        params.swarm = swarm;
        params.units = units;
        // The Spark draws from its own substream.
        SoulRandom sparkRandom = SoulRandom.stream(in.seed(), "spark#" + in.awakeningIndex() + suffix);
        SparkInfo spark = applySpark(params, p, c, sparkRandom);
        // Attempts are recorded one-based: the first pass stores 1.
        return build(in, params, spark, swarmChance, attempt + 1, false);
    }

    /**
     * Shared by attempt and fallback: one resonance feeds both ability names, the ability budget
     * and nothing else here. Swarm units are stored as 0 whenever the spec is not a swarm.
     */
    private static SoulSpec build(GenerationInput in, Params s, SparkInfo spark,
            double swarmChance, int attempts, boolean fallback) {
        ContentSet c = in.content();
        // The resonance depends on principle and primary element. It is looked up again in
        // primaryAbility for its budget bonus.
        String resonance = c.resonance(s.principle, s.primary);
        String abilityRu = NameGenerator.abilityName(in.namesRu(), s.principle, s.object, s.primary, resonance,
                in.seed(), in.awakeningIndex(), "primary");
        String abilityEn = NameGenerator.abilityName(in.namesEn(), s.principle, s.object, s.primary, resonance,
                in.seed(), in.awakeningIndex(), "primary");
        AbilitySpec ability = primaryAbility(in, s.principle, s.object, s.primary, s.second,
                s.form, s.range, s.condition, resonance, s.swarm ? s.units : 0, attempts, abilityRu, abilityEn);
        LookSpec look = look(in, s, spark);
        List<String> namesRu = NameGenerator.soulNames(in.namesRu(), s.form, s.swarm, s.manner,
                s.principle, s.primary, in.seed(), in.awakeningIndex());
        List<String> namesEn = NameGenerator.soulNames(in.namesEn(), s.form, s.swarm, s.manner,
                s.principle, s.primary, in.seed(), in.awakeningIndex());
        Profile p = in.profile();
        return new SoulSpec(VERSION, in.seed(), in.awakeningIndex(), in.path(),
                p.shares().clone(), p.polarities().clone(), p.breadth(),
                p.elementShares().clone(), s.form, s.swarm, swarmChance,
                s.swarm ? s.units : 0,
                s.range, s.principle, s.object, s.primary, s.second,
                s.condition, s.manner, spark, ability, passives(s.primary, s.second, s.form, s.manner),
                look, namesRu, namesEn, attempts, fallback);
    }

    /**
     * The primary ability, assembled within the budget widened by the resonance's
     * budget bonus.
     */
    static AbilitySpec primaryAbility(GenerationInput in, Principle principle, ObjectKind object,
            Element primary, Element second, Form form, Range range, Condition condition,
            String resonance, int units, int attempts, String nameRu, String nameEn) {
        // An unknown resonance contributes a budget bonus of 0.
        ContentSet.Resonance def = in.content().resonanceDef(resonance);
        // The salt uses the recorded attempt count. A fallback passes MAX_ATTEMPTS, giving
        // "…/budget/8", the same salt as the eighth attempt.
        SoulRandom budget = stream(in, "generation#" + in.awakeningIndex() + "/budget/" + attempts);
        return AbilityAssembler.assemble("primary", principle, object, primary, second,
                form, range, condition, resonance, units,
                def == null ? 0.0 : def.budgetBonus(), in.prices(), budget, nameRu, nameEn);
    }

    /**
     * A null primary yields "element_pure". The second entry is added only when a second element
     * exists, so the list holds three or four ids.
     */
    public static List<String> passives(Element primary, Element second, Form form, Manner manner) {
        List<String> passives = new ArrayList<>();
        passives.add("element_" + (primary == null ? "pure" : primary.id()));
        if (second != null) passives.add("element_" + second.id());
        passives.add("form_" + form.id());
        passives.add("manner_" + manner.id());
        return passives;
    }

    // endregion
    // region Rules and fallback

    /** The swarm gate: the swarm module is on, the form allows it and "o03" is absent. */
    static boolean swarmAllowed(GenerationInput in, Form form) {
        // The forbid flag "o03" vetoes swarms even when the content and the form allow them.
        return in.content().swarm()
                && ContentSet.swarmForm(form) && !in.tuo().contains("o03");
    }

    /**
     * The hard rules: both modes present, the budget kept, no ultimate, and the
     * principle/object, form/range, condition/range and swarm bindings.
     */
    public static boolean validate(SoulSpec spec, ContentSet c) {
        AbilitySpec a = spec.primary();
        // Both modes must be present, or the spec fails.
        if (!a.hasCombatMode() || !a.hasPeacefulMode()) return false;
        // The 1e-6 tolerance absorbs floating-point rounding in spent versus budget.
        if (a.spent() > a.budget() + 1e-6) return false;
        if (a.isUltimate()) return false;
        if (!c.objectsFor(spec.principle()).contains(spec.object())) return false;
        if (!c.rangeAllowed(spec.form(), spec.range())) return false;
        if (!c.conditionAllowed(spec.condition(), spec.range())) return false;
        // A non-swarm spec passes this last rule regardless of its units. A swarm needs a swarm
        // form and 3 to 6 units.
        return !spec.swarm()
                || (ContentSet.swarmForm(spec.form())
                && spec.swarmUnits() >= SWARM_MIN && spec.swarmUnits() <= SWARM_MAX);
    }

    /**
     * The safety net: after {@link #MAX_ATTEMPTS} rejections a fixed parameter set
     * per form is built. Flagged {@code fallback} for diagnostics.
     */
    private static SoulSpec fallback(GenerationInput in) {
        Profile p = in.profile();
        ContentSet c = in.content();
        // Uses its own "…/fallback" substream, so the form can differ from every rejected
        // attempt's draw.
        Form form = pick(
                formWeights(p, c), stream(in, "generation#" + in.awakeningIndex() + "/fallback"), true);
        if (in.forcedForm() != null && c.forms().contains(in.forcedForm())) form = in.forcedForm();
        // With no forms enabled and no valid forced form, HUMANOID is used.
        if (form == null) form = Form.HUMANOID; // no form enabled
        Element[] elements = elements(p, c);
        // The switch covers every Form constant. Only form and elements come from the profile, and
        // all other traits are fixed.
        Params params = switch (form) {
            case HUMANOID -> new Params(form, Principle.STASIS, ObjectKind.CREATURE,
                    elements[0], elements[1], Range.CLOSE, Condition.TOUCH, Manner.PRECISE);
            case ARMOR -> new Params(form, Principle.HOLDING, ObjectKind.STATE,
                    elements[0], elements[1], Range.CLOSE, Condition.TOUCH, Manner.GUARDING);
            case BLOCK -> new Params(form, Principle.STASIS, ObjectKind.CREATURE,
                    elements[0], elements[1], Range.MEDIUM, Condition.ZONE, Manner.PRECISE);
            case ITEM -> new Params(form, Principle.LINK, ObjectKind.CREATURE,
                    elements[0], elements[1], Range.MEDIUM, Condition.GAZE, Manner.PRECISE);
            case FORMLESS -> new Params(form, Principle.STASIS, ObjectKind.SPACE,
                    elements[0], elements[1], Range.CLOSE, Condition.ZONE, Manner.PRECISE);
        };
        SoulRandom sparkRandom =
                SoulRandom.stream(in.seed(), "spark#" + in.awakeningIndex() + "/fallback");
        // The spark still runs, so one of the fixed traits may be changed. The fallback spec is
        // not passed through validate.
        SparkInfo spark = applySpark(params, p, c, sparkRandom);
        // Flagged fallback, with MAX_ATTEMPTS as its attempt count.
        return build(in, params, spark, swarmChance(p), MAX_ATTEMPTS, true);
    }

    // endregion
    // region Weights derived from the profile

    static double side(double polarity) {
        // Maps a polarity to a quarter-scale weight: -1 gives 0, 0 gives 0.125, and 1 gives 0.25.
        return 0.125 * (1.0 + polarity);
    }

    /**
     * Each factor goes through f, so a zero share still contributes. HUMANOID gains up to ×1.5 as
     * distance falls toward -1, and BLOCK likewise with tempo. Only forms the content enables are
     * kept, in insertion order.
     */
    public static Map<Form, Double> formWeights(Profile p, ContentSet c) {
        double dist = p.polarity(Polarity.DISTANCE);
        Map<Form, Double> w = new LinkedHashMap<>();
        w.put(Form.HUMANOID, f(p.share(Axis.ONSLAUGHT)) * f(p.share(Axis.ENDURANCE))
                * (1.0 + 0.5 * Math.max(0.0, -dist)));
        w.put(Form.ITEM, f(p.share(Axis.CREATION)) * f(side(dist)));
        w.put(Form.BLOCK, f(p.share(Axis.DEPTHS)) * f(p.share(Axis.MECHANISM))
                * (1.0 + 0.5 * Math.max(0.0, -p.polarity(Polarity.TEMPO))));
        w.put(Form.ARMOR, f(p.share(Axis.ENDURANCE)) * f(side(p.polarity(Polarity.RISK))));
        w.put(Form.FORMLESS, f(p.share(Axis.MYSTERY)) * f(p.share(Axis.PATH)));
        w.keySet().retainAll(c.forms());
        return w;
    }

    /**
     * With FORM_FLOOR a zero share becomes 0.08, so a form with two zero shares still weighs
     * 0.0064.
     */
    private static double f(double share) { return share + FORM_FLOOR; }

    static double swarmChance(Profile p) {
        // Logistic curve centred on breadth 0.6 with slope 8: breadth 0.6 gives 0.5, and community
        // +1 raises that to 0.65. The result is capped at 1.
        double sigma = 1.0 / (1.0 + Math.exp(-8.0 * (p.breadth() - 0.6)));
        return Math.min(1.0, sigma * (1.0 + 0.3 * p.polarity(Polarity.COMMUNITY)));
    }

    /** Principle affinities × the form bonus. */
    static Map<Principle, Double> principleWeights(Profile p, ContentSet c, Form form) {
        double tempo = p.polarity(Polarity.TEMPO);
        Map<Principle, Double> w = new LinkedHashMap<>();
        // Each affinity is the mean of two or three terms; side(-tempo) favours STASIS for slow
        // players.
        w.put(Principle.STASIS, mean(p.share(Axis.ENDURANCE), p.share(Axis.MECHANISM), side(-tempo)));
        w.put(Principle.HOLDING, mean(p.share(Axis.ENDURANCE), p.share(Axis.CREATION)));
        w.put(Principle.TRANSFER, mean(p.share(Axis.PATH), p.share(Axis.CREATION)));
        w.put(Principle.REFLECTION, mean(p.share(Axis.ENDURANCE), side(p.polarity(Polarity.DISTANCE))));
        w.put(Principle.LINK, mean(p.share(Axis.BOND), p.share(Axis.MECHANISM)));
        w.put(Principle.REPEAT, mean(p.share(Axis.MECHANISM), p.share(Axis.CREATION)));
        w.put(Principle.DIVISION, mean(p.share(Axis.ONSLAUGHT), p.share(Axis.DEPTHS)));
        w.put(Principle.ESCALATION, mean(p.share(Axis.ONSLAUGHT), side(p.polarity(Polarity.RISK))));
        w.put(Principle.MARK, mean(side(p.polarity(Polarity.DISTANCE)), p.share(Axis.MYSTERY)));
        w.put(Principle.INVERSION, mean(p.share(Axis.MYSTERY), p.share(Axis.PATH)));
        w.put(Principle.ABSORPTION, mean(p.share(Axis.DEPTHS), p.share(Axis.MYSTERY)));
        w.put(Principle.GENESIS, mean(p.share(Axis.CREATION), p.share(Axis.BOND)));
        w.keySet().retainAll(c.principles());
        // Principles without any object are dropped, which guarantees the later object pick has a
        // non-empty map.
        w.keySet().removeIf(pr -> c.objectsFor(pr).isEmpty());
        // Scaled last, after filtering, by the per-form bonus.
        w.replaceAll((pr, v) -> v * formAffinity(form, pr));
        return w;
    }

    /** Per-form Principle bonus. */
    static double formAffinity(Form form, Principle principle) {
        // Multipliers range from 0.8 to 1.25. Both the outer switch and each inner default cover
        // every Form and Principle.
        return switch (form) {
            case HUMANOID -> switch (principle) {
                case STASIS, HOLDING, DIVISION, ESCALATION -> 1.2;
                case REFLECTION -> 1.1;
                case LINK, MARK -> 0.8;
                case INVERSION, GENESIS -> 0.9;
                default -> 1.0;
            };
            case ITEM -> switch (principle) {
                case TRANSFER, DIVISION -> 1.1;
                case LINK, MARK, REPEAT -> 1.2;
                case GENESIS -> 1.0;
                case HOLDING, ABSORPTION -> 0.8;
                default -> 0.9;
            };
            case BLOCK -> switch (principle) {
                case STASIS, MARK, GENESIS -> 1.2;
                case REPEAT -> 1.1;
                case LINK, INVERSION, ABSORPTION -> 1.0;
                case HOLDING, ESCALATION -> 0.8;
                default -> 0.9;
            };
            case ARMOR -> switch (principle) {
                case HOLDING, ABSORPTION -> 1.2;
                case ESCALATION -> 1.1;
                case REFLECTION -> 1.25;
                case STASIS, LINK, INVERSION -> 0.9;
                default -> 0.85;
            };
            case FORMLESS -> switch (principle) {
                case STASIS, LINK, INVERSION -> 1.2;
                case TRANSFER -> 1.1;
                case MARK, ABSORPTION -> 1.0;
                case HOLDING -> 0.8;
                default -> 0.9;
            };
        };
    }

    /** The same recipe for the objects the principle allows. */
    static Map<ObjectKind, Double> objectWeights(Profile p, ContentSet c, Principle principle) {
        double dist = p.polarity(Polarity.DISTANCE);
        Map<ObjectKind, Double> w = new LinkedHashMap<>();
        // Only objects allowed for the principle are weighed, in the order objectsFor returns
        // them.
        for (ObjectKind object : c.objectsFor(principle)) {
            double v = switch (object) {
                case CREATURE -> mean(p.share(Axis.ONSLAUGHT), p.share(Axis.BOND));
                case PROJECTILE -> mean(side(dist), p.share(Axis.ENDURANCE));
                case BLOCK -> mean(p.share(Axis.CREATION), p.share(Axis.DEPTHS));
                case IMPULSE -> mean(p.share(Axis.PATH), side(p.polarity(Polarity.TEMPO)));
                case SIGNAL -> p.share(Axis.MECHANISM);
                case SOUND -> p.share(Axis.MYSTERY);
                case STATE -> mean(p.share(Axis.ENDURANCE), side(p.polarity(Polarity.RISK)));
                case SPACE -> mean(p.share(Axis.MYSTERY), p.share(Axis.PATH));
            };
            // The 0.03 base keeps an object drawable even when its profile terms are all zero.
            w.put(object, 0.03 + v);
        }
        return w;
    }

    // endregion
    // region Trait mixing

    static Map<Range, Double> rangeWeights(Profile p, ContentSet c, Form form) {
        double dist = p.polarity(Polarity.DISTANCE);
        Map<Range, Double> w = new LinkedHashMap<>();
        // At distance 0, CLOSE weighs 0.15 + 0.25 = 0.4 against MEDIUM's fixed 0.30.
        w.put(Range.CLOSE, 0.15 + 2.0 * side(-dist));
        w.put(Range.MEDIUM, 0.30);
        // 2.0 × side × 0.5 reduces to side(dist), so FAR is 0.05 + side(dist) + the PATH share.
        w.put(Range.FAR, 0.05 + 2.0 * side(dist) * 0.5 + p.share(Axis.PATH));
        w.put(Range.AUTONOMOUS, 0.05 + p.share(Axis.PATH) + p.share(Axis.MYSTERY)
                + side(-p.polarity(Polarity.COMMUNITY)));
        w.keySet().removeIf(r -> !c.rangeAllowed(form, r)); // only ranges the form allows
        return w;
    }

    static Map<Condition, Double> conditionWeights(Profile p, ContentSet c, Range range) {
        double dist = p.polarity(Polarity.DISTANCE);
        Map<Condition, Double> w = new LinkedHashMap<>();
        // Every condition starts at 0.15, so profile terms only tilt an otherwise even spread.
        w.put(Condition.TOUCH, 0.15 + side(-dist) + p.share(Axis.ONSLAUGHT));
        w.put(Condition.GAZE, 0.15 + side(dist) + p.share(Axis.MYSTERY));
        w.put(Condition.MARK, 0.15 + side(dist) + p.share(Axis.PATH));
        w.put(Condition.ZONE, 0.15 + p.share(Axis.ENDURANCE)
                + 0.5 * side(p.polarity(Polarity.COMMUNITY)));
        w.put(Condition.RESPONSE, 0.15 + p.share(Axis.ENDURANCE)
                + side(-p.polarity(Polarity.RISK)));
        w.put(Condition.RHYTHM, 0.15 + p.share(Axis.MECHANISM));
        w.put(Condition.STILLNESS, 0.15 + side(-p.polarity(Polarity.TEMPO)));
        w.put(Condition.DELAY, 0.15 + p.share(Axis.CREATION));
        w.keySet().removeIf(cond -> !c.conditionAllowed(cond, range)); // only conditions allowed at this range
        return w;
    }

    static Map<Manner, Double> mannerWeights(Profile p, ContentSet c) {
        double tempo = p.polarity(Polarity.TEMPO);
        double risk = p.polarity(Polarity.RISK);
        Map<Manner, Double> w = new LinkedHashMap<>();
        w.put(Manner.GUARDING, 0.10 + side(p.polarity(Polarity.COMMUNITY)) + p.share(Axis.BOND));
        w.put(Manner.PRECISE, 0.10 + side(-tempo) + side(-risk));
        w.put(Manner.INERTIAL, 0.10 + side(risk) + p.share(Axis.ONSLAUGHT));
        // SWARMING is driven by breadth alone, up to 0.10 + 0.25 × breadth.
        w.put(Manner.SWARMING, 0.10 + 0.25 * p.breadth());
        w.put(Manner.REACTIVE, 0.10 + side(tempo) + 0.5 * p.share(Axis.ENDURANCE));
        // Manners the content disables are removed.
        w.keySet().retainAll(c.manners());
        return w;
    }

    // endregion
    // region Element election

    /** The element trace threshold, rising with play hours. */
    public static double elementThreshold(double playHours) {
        // Rises linearly from 0.08 at zero hours to 0.5 at three hours and beyond: 1.5 hours gives
        // 0.08 + 0.42 × 0.5 = 0.29.
        double t = Math.max(0.0, Math.min(1.0, playHours / ELEMENT_FULL_HOURS));
        return ELEMENT_EARLY_TRACE + (ELEMENT_MIN_TRACE - ELEMENT_EARLY_TRACE) * t;
    }

    /** Primary/second for generation; {@code null} primary = pure power. */
    static Element[] elements(Profile p, ContentSet c) {
        // Sorts enabled elements by trace, descending. A primary needs share at least 0.12, a
        // trace at the hours threshold, and a clear lead.
        List<Element> enabled = new ArrayList<>(c.elements());
        enabled.sort(Comparator.comparingDouble((Element e) -> p.trace(e)).reversed()
                .thenComparing(Enum::ordinal)); // ordinal tie-break, deterministic
        Element primary = null;
        Element second = null;
        if (!enabled.isEmpty()) {
            Element best = enabled.getFirst();
            double lead = p.trace(best);
            double runnerUp = enabled.size() > 1 ? p.trace(enabled.get(1)) : 0.0;
            // Clear means trace at least 0.5, no runner-up trace, or a 30% lead. A lead of 0.3
            // against 0.25 is not clear (0.3 < 0.325), so the soul stays pure.
            boolean clear = lead >= ELEMENT_MIN_TRACE || runnerUp <= 0.0
                    || lead >= ELEMENT_EARLY_LEAD * runnerUp;
            if (p.elementShare(best) >= ELEMENT_MIN_SHARE
                    && lead >= elementThreshold(p.playHours()) && clear) {
                primary = best;
                if (enabled.size() > 1) {
                    Element next = enabled.get(1);
                    // A second element needs at least 60% of the primary's trace and a positive
                    // trace. For a primary at 0.5, the runner-up needs 0.3.
                    if (p.trace(next) >= SECOND_ELEMENT_RATIO * p.trace(best)
                            && p.trace(next) > 0) second = next;
                }
            }
        }
        return new Element[] { primary, second };
    }

    // endregion
    // region The Spark

    /** Internal mutable parameter set that the Spark edits. */
    private static final class Params {
        /**
         * Fields are mutable because applySpark rewrites at most one of condition, manner, object,
         * range or second after construction.
         */
        boolean swarm; int units;
        Form form;
        Principle principle;
        ObjectKind object;
        Element primary, second;
        Range range;
        Condition condition;
        Manner manner;

        Params(Form form, Principle principle, ObjectKind object, Element primary, Element second,
                Range range, Condition condition, Manner manner) {
            this.form = form;
            this.principle = principle;
            this.object = object;
            this.primary = primary;
            this.second = second;
            this.range = range;
            this.condition = condition;
            this.manner = manner;
        }
    }

    /**
     * One random parameter (from condition/manner/object/range/second element) is
     * re-drawn from its lower weight half; form, principle and primary element stay
     * intact. Re-drawing excludes the current value, so the change is always
     * visible. If no parameter can change, a "none" Spark is returned.
     */
    private static SparkInfo applySpark(Params s, Profile p, ContentSet c, SoulRandom random) {
        // The shuffle consumes four nextInt calls before detail, so the parameter order and detail
        // both depend only on the spark substream.
        List<String> order = new ArrayList<>(List.of("condition", "manner", "object", "range", "second_element"));
        for (int i = order.size() - 1; i > 0; i--) { // Fisher–Yates on the fixed substream
            int j = random.nextInt(i + 1);
            String tmp = order.get(i); order.set(i, order.get(j)); order.set(j, tmp);
        }
        // Drawn before any branch so the detail value depends only on the seed.
        long detail = random.nextLong();
        // The first parameter in shuffled order that can actually change wins, and the method
        // returns right after it.
        for (String param : order) {
            Map<String, Double> weights = new LinkedHashMap<>();
            final String current;
            switch (param) {
                case "condition" -> {
                    conditionWeights(p, c, s.range).forEach((k, v) -> weights.put(k.id(), v));
                    current = s.condition.id();
                }
                case "manner" -> {
                    mannerWeights(p, c).forEach((k, v) -> weights.put(k.id(), v));
                    current = s.manner.id();
                }
                case "object" -> {
                    objectWeights(p, c, s.principle).forEach((k, v) -> weights.put(k.id(), v));
                    current = s.object.id();
                }
                case "range" -> {
                    rangeWeights(p, c, s.form).forEach((k, v) -> {
                        // Candidate ranges already fit the form and are further limited to ones
                        // the current condition allows, so the condition/range rule still holds.
                        if (c.conditionAllowed(s.condition, k)) weights.put(k.id(), v);
                    });
                    current = s.range.id();
                }
                default -> {
                    // A pure soul (no primary) has no second-element spark; the continue moves on
                    // to the next parameter.
                    if (s.primary == null) continue;
                    for (Element e : c.elements()) if (e != s.primary) weights.put(e.id(), p.trace(e));
                    // With no second element the current value is "-", which matches no id, so
                    // nothing is removed from the choices.
                    current = s.second == null ? "-" : s.second.id();
                }
            }
            // Choices come only from the lower-weighted half. Removing the current value means the
            // spark never reports a no-op change.
            List<String> lower = lowerHalf(weights);
            List<String> choices = new ArrayList<>(lower);
            choices.remove(current);
            if (choices.isEmpty()) continue;
            String chosen = choices.get(random.nextInt(choices.size()));
            switch (param) {
                case "condition" -> s.condition = byId(Condition.values(), chosen, Condition::id);
                case "manner" -> s.manner = byId(Manner.values(), chosen, Manner::id);
                case "object" -> s.object = byId(ObjectKind.values(), chosen, ObjectKind::id);
                case "range" -> s.range = byId(Range.values(), chosen, Range::id);
                default -> s.second = Element.byId(chosen);
            }
            // Records which parameter moved, its old and new ids, the candidate half and the
            // detail value used later by look.
            return new SparkInfo(param, current, chosen, lower, detail);
        }
        // Reached when every parameter was skipped or had no alternative in its lower half.
        return new SparkInfo("none", "-", "-", List.of(), detail);
    }

    /** The lower half of a weight distribution. */
    static List<String> lowerHalf(Map<String, Double> weights) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(weights.entrySet());
        // List.sort is stable, so equal weights keep map insertion order.
        entries.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        // Takes floor(n/2), but at least one entry. For weights a=0.4, b=0.1, c=0.3 and d=0.2, the
        // sorted order is a, c, d, b and the result is [d, b].
        int count = Math.max(1, entries.size() / 2);
        List<String> result = new ArrayList<>();
        for (int i = entries.size() - count; i < entries.size(); i++) result.add(entries.get(i).getKey());
        return result;
    }

    // endregion
    // region Look and colors

    private static LookSpec look(GenerationInput in, Params s, SparkInfo spark) {
        // Defaults to stone when no materials are supplied; otherwise only the first material is
        // used.
        String block = "minecraft:stone";
        String materialClass = "stone";
        if (!in.materials().isEmpty()) {
            block = in.materials().getFirst().block();
            materialClass = in.materials().getFirst().materialClass();
        }
        int primary = in.materialColors().getOrDefault(materialClass, 0x8A8A8A);
        int glow = s.primary == null ? 0x35CFCC : s.primary.color(); // pure power = cyan
        // Without a second element, the secondary colour is the material colour at 60% brightness.
        int secondary = s.second != null ? s.second.color() : shade(primary, 0.6);
        // Keep the glow visibly apart from the cost color.
        if (colorDistance(glow, COST_COLOR) < COST_COLOR_MIN_DISTANCE) glow = 0x35CFCC;
        long detail = spark.detail();
        // floorMod keeps indices non-negative for negative detail. Separate bit windows (0, >>>8
        // and >>>16) pick part, colour and shape.
        int sparkPart = (int) Math.floorMod(detail, 4L);
        int[] sparkColors = { 0xF8D769, 0x35CFCC, 0xD8C2EC, 0xE9AC36 };
        int sparkColor = sparkColors[(int) Math.floorMod(detail >>> 8, 4L)];
        int itemShape = (int) Math.floorMod(detail >>> 16, 3L);
        // Animation intensity derived from the tempo polarity.
        double idle = Math.max(0.0, Math.min(1.0, side(in.profile().polarity(Polarity.TEMPO)) * 4.0));
        int ornament = AwakeningPath.byId(in.path()).ornament();
        return new LookSpec(block, materialClass, primary, secondary, glow,
                s.manner.ordinal(), ornament, itemShape, sparkPart, sparkColor, idle);
    }

    /** Euclidean RGB distance. */
    public static double colorDistance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Ranges from 0 to about 441.7, the distance between black and white.
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** Each color channel multiplied by a factor. */
    static int shade(int color, double factor) {
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        // Channels are truncated: 0x8A8A8A at 0.6 gives 138 × 0.6 = 82.8, so 82 per channel, or
        // 0x525252.
        return (r << 16) | (g << 8) | b;
    }

    // endregion
    // region Helpers

    static SoulRandom stream(GenerationInput in, String salt) {
        // Every substream is keyed by the world seed plus a salt, so equal salts reproduce equal
        // draws.
        return SoulRandom.stream(in.seed(), salt);
    }

    private static double mean(double... values) {
        double sum = 0;
        for (double v : values) sum += v;
        // Averages however many terms a weight recipe passes, one to three here.
        return sum / values.length;
    }

    /** Weighted draw from a map, keys in insertion order. */
    private static <T> T pick(Map<T, Double> weights, SoulRandom random, boolean sharpen) {
        // An empty map yields null, which attempt treats as a rejection.
        if (weights.isEmpty()) return null;
        List<T> keys = new ArrayList<>(weights.keySet());
        double[] w = new double[keys.size()];
        for (int i = 0; i < w.length; i++) {
            // Weights are clamped to 1e-9, so a zero or negative weight stays drawable only in
            // theory.
            double v = Math.max(1e-9, weights.get(keys.get(i)));
            w[i] = sharpen ? Math.pow(v, 1.0 / TEMPERATURE) : v; // temperature <1 = bolder contour
        }
        // SoulRandom.weightedIndex draws the index, mapped back to keys in the map's insertion
        // order.
        return keys.get(random.weightedIndex(w));
    }

    private static <E> E byId(E[] values, String id, Function<E, String> idOf) {
        // Linear search over the enum's values; an unknown id throws IllegalArgumentException
        // carrying the id.
        for (E e : values) if (Objects.equals(idOf.apply(e), id)) return e;
        throw new IllegalArgumentException(id);
    }

    // endregion
}
