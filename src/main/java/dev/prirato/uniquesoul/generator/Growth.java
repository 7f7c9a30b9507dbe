/*
 * Derives the extra abilities a soul gains on awakening: a second ability chosen from the latest
 * trace and axis deltas, a zone ultimate shaped by the principle and the lifetime profile, and
 * underside abilities keyed by a deviation id. Each builder seeds its own SoulRandom stream from
 * the soul seed, a label and the awakening index, so one builder's draws do not shift another's.
 * growSecond hands construction and naming to AbilityAssembler and NameGenerator, while growLimit
 * and underside fill AbilitySpec fields directly from fixed tables.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.tuo.LoadMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ways a core grows:
 *
 * <ul>
 *   <li><b>Second ability</b> — grown either along the strongest new element of the trace or along
 *       a new object weighted by the axis growth.</li>
 *   <li><b>Limit growth</b> — the lifetime profile's leading axis and the principle shape the
 *       ultimate.</li>
 *   <li><b>Underside</b> — a named deviation of the core, built by the caller's choice of id.</li>
 * </ul>
 */
public final class Growth {

    private Growth() {}

    /**
     * Result of growSecond: sourceKey says whether the ability followed a new element or a new
     * object, and sourceArg carries the element id or the leading axis id that goes with that key.
     */
    public record Grown(AbilitySpec ability, String sourceKey, String sourceArg) {}

    // ─────────────────────────── second ability ───────────────────────────

    public static Grown growSecond(SoulSpec spec, double[] axisDelta, double[] traceDelta,
                                   ContentSet content, BudgetPrices prices,
                                   NameDictionary ru, NameDictionary en) {
        // Every choice draw (the ride-element roll and the object pick) comes from this stream;
        // assembly uses a separate budget stream below, so it is not shifted by how many draws the
        // choice consumed.
        SoulRandom rng = SoulRandom.stream(spec.seed(), "grow_second#" + spec.awakeningIndex());
        Element bestElement = null;
        double bestDelta = 0.0;
        double totalTrace = 0.0;
        // Negative trace deltas count as zero, both in the total and in the search. The total
        // includes the primary element, but only other elements can win. Strict > keeps the
        // earliest element on ties and means a zero delta never wins, so bestElement stays null
        // when no non-primary element grew.
        for (Element element : content.elements()) {
            double delta = Math.max(0.0, traceDelta[element.ordinal()]);
            totalTrace += delta;
            if (element != spec.primaryElement() && delta > bestDelta) {
                bestDelta = delta;
                bestElement = element;
            }
        }
        // Candidates for a re-draw are the principle's objects minus the soul's current one; an
        // empty list means there is no new object to grow along.
        List<ObjectKind> objects = new ArrayList<>(content.objectsFor(spec.principle()));
        objects.remove(spec.object());

        boolean rideElement;
        if (bestElement == null) {
            rideElement = false;
        } else if (objects.isEmpty()) {
            rideElement = true;
        } else {
            // bestDelta is positive here, so totalTrace is too and prominence lies in (0, 1].
            // Example: primary 2, best 1, another element 1 gives a prominence of 1/4 and a 0.25 +
            // 0.175 = 0.425 chance of riding the element.
            double prominence = totalTrace > 0.0 ? bestDelta / totalTrace : 0.0;
            rideElement = rng.nextDouble() < 0.25 + 0.7 * prominence; // floor 25%, cap 95%
        }

        // Leading growth axis, used only as sourceArg on the object route; strict comparison keeps
        // PATH, or the earliest axis, on ties.
        Axis leadingGrowth = Axis.PATH;
        for (Axis axis : Axis.values()) {
            if (axisDelta[axis.ordinal()] > axisDelta[leadingGrowth.ordinal()]) {
                leadingGrowth = axis;
            }
        }

        Element secondElement = rideElement ? bestElement : spec.primaryElement();
        ObjectKind secondObject = spec.object();
        // The object is re-drawn only when alternatives exist; with no best element and no
        // alternatives, the second ability reuses the soul's object and primary element. Weights
        // come from a profile built from the growth deltas and are restricted to the candidates; a
        // candidate without a weight gets 0.05, so it can still be drawn.
        if (!rideElement && !objects.isEmpty()) {
            Profile weighted = pseudoProfile(spec, axisDelta, traceDelta);
            Map<ObjectKind, Double> w = SoulGenerator.objectWeights(weighted, content, spec.principle());
            w.keySet().retainAll(objects);
            double[] cw = new double[objects.size()];
            for (int i = 0; i < cw.length; i++) cw[i] = w.getOrDefault(objects.get(i), 0.05);
            secondObject = objects.get(rng.weightedIndex(cw));
        }
        String resonance = content.resonance(spec.principle(), secondElement);
        String nameRu = NameGenerator.abilityName(ru, spec.principle(), secondObject,
            secondElement, resonance,
            spec.seed(), spec.awakeningIndex(), "second");
        String nameEn = NameGenerator.abilityName(en, spec.principle(), secondObject,
            secondElement, resonance,
            spec.seed(), spec.awakeningIndex(), "second");
        ContentSet.Resonance resDef = content.resonanceDef(resonance);
        // The second ability has no secondary element of its own. Swarm souls pass their unit
        // count and other souls pass 0, and an unknown resonance adds no budget bonus.
        AbilitySpec second = AbilityAssembler.assemble("second", spec.principle(), secondObject, secondElement,
            null, spec.form(), spec.range(), spec.condition(), resonance,
            spec.swarm() ? spec.swarmUnits() : 0,
            resDef == null ? 0.0 : resDef.budgetBonus(), prices,
            SoulRandom.stream(spec.seed(), "grow_second_budget#" + spec.awakeningIndex()), nameRu, nameEn);
        // bestElement is non-null on the element route, since rideElement is only true when one
        // was found.
        return rideElement
            ? new Grown(second, "uniquesoul.growth.element", bestElement.id())
            : new Grown(second, "uniquesoul.growth.object", leadingGrowth.id());
    }

    // ─────────────────────────── limit growth ───────────────────────────

    /** Builds the ultimate: the lifetime profile's leading axis picks the range, the principle its shape. */
    public static AbilitySpec growLimit(SoulSpec spec, Profile lifetime, BudgetPrices prices,
                                        NameDictionary ru, NameDictionary en) {
        SoulRandom rng = SoulRandom.stream(spec.seed(), "grow_limit#" + spec.awakeningIndex());
        // The leading lifetime axis picks MEDIUM reach for PATH, MYSTERY, MECHANISM and CREATION,
        // and CLOSE for every other axis.
        Axis dominant = lifetime.leadingAxis();
        Range range = switch (dominant) {
            case PATH, MYSTERY, MECHANISM, CREATION -> Range.MEDIUM;
            default -> Range.CLOSE;
        };
        String resonance = spec.primary().resonance();
        double radius, durationS, damage = 0.0, stopS = 0.0, controlS = 0.0;
        int targets;
        // The cooldown is drawn before the principle table, so it is the first draw of this
        // stream. For example, nextInt(7) returning 3 gives 120 s, stored as 2400 ticks via cdSec
        // * 20.
        int cdSec = 90 + 10 * rng.nextInt(7);
        List<String> tags = new ArrayList<>();
        // Each branch must assign radius, durationS and targets, which start unset; damage, stopS
        // and controlS start at zero and are set only where the principle uses them.
        switch (spec.principle()) {
            case STASIS -> {
                radius = 4 + rng.nextInt(3); durationS = 2 + rng.nextInt(2);
                stopS = durationS; damage = 1.5; controlS = 3 + rng.nextInt(2); targets = 16;
                tags.add("stasis"); tags.add("world_rule");
                // The frozen-time resonance replaces the drawn stasis values with a fixed,
                // stronger set and a 120 s cooldown.
                if (ContentSet.FROZEN_TIME.equals(resonance)) { radius = 6; durationS = 3; stopS = 3; damage = 2; controlS = 4; cdSec = 120; }
            }
            case HOLDING -> { radius = 5; durationS = 3; damage = 12; controlS = 2; targets = 8; tags.add("invuln"); }
            case LINK -> { radius = 8; durationS = 6; damage = 6; targets = 8; tags.add("mass"); }
            case TRANSFER -> { radius = 6 + rng.nextInt(2); durationS = 1; damage = 6; controlS = 2; targets = 8; tags.add("stasis"); tags.add("mass"); }
            case REFLECTION -> { radius = 5; durationS = 4; damage = 4; controlS = 1; targets = 8; tags.add("world_rule"); }
            case DIVISION -> { radius = 7; durationS = 3; damage = 9; controlS = 2; targets = 8; tags.add("mass"); }
            case ESCALATION -> { radius = 5; durationS = 8; damage = 3; targets = 6; tags.add("mass"); }
            case MARK -> { radius = 8; durationS = 2; damage = 8; controlS = 2; targets = 8; tags.add("mass"); }
            case INVERSION -> { radius = 6; durationS = 3; damage = 3; controlS = 3; targets = 10; tags.add("world_rule"); }
            case ABSORPTION -> { radius = 5; durationS = 4; damage = 10; controlS = 1; targets = 8; tags.add("invuln"); }
            case GENESIS -> { radius = 5; durationS = 8; damage = 4; controlS = 2; targets = 6; tags.add("world_rule"); }
            default -> { radius = 5; durationS = 6; damage += 3; targets = 6; tags.add("mass"); }
        }
        // Any ultimate wider than the assembler's mass radius is tagged mass; the contains check
        // prevents a duplicate tag.
        if (radius > AbilityAssembler.MASS_RADIUS && !tags.contains("mass")) tags.add("mass");
        double budget = 2.2 * prices.primaryBudget();
        // Price grows with radius and duration but is capped at 2.2 times the primary budget.
        // Example: LINK with radius 8 and duration 6 gives 160 + 40 + 24 = 224, and with a primary
        // budget of 100 the cap of 220 applies.
        double price = Math.min(budget, 160.0 + radius * 5.0 + durationS * 4.0);
        if (price > AbilityAssembler.ULTIMATE_POWER_FACTOR * prices.primaryBudget()) tags.add("power");
        // Frozen time has a fixed load cost of 60; other resonances derive it from the price
        // relative to the primary budget.
        int loadCost = ContentSet.FROZEN_TIME.equals(resonance) ? 60 : LoadMath.cost(price, prices.primaryBudget());
        String nameRu = ultimateName(ru, spec, resonance);
        String nameEn = ultimateName(en, spec, resonance);
        // The ultimate is always a SPACE zone. Its reach equals the radius when CLOSE and 16
        // blocks otherwise, and budget and price are rounded to two decimals.
        return new AbilitySpec("ultimate", spec.principle(), ObjectKind.SPACE, spec.primaryElement(), spec.secondElement(),
            spec.form(), range, Condition.ZONE, resonance, damage, stopS, controlS,
            radius, durationS, targets, range == Range.CLOSE ? radius : 16.0, cdSec * 20, 0, 0.0, 0.0,
            Math.round(budget * 100.0) / 100.0, Math.round(price * 100.0) / 100.0, tags,
            nameRu, nameEn, loadCost);
    }

    /**
     * A dictionary entry under the resonance plus "/ultimate" overrides the generated name;
     * otherwise a name is generated for a SPACE object with the primary element and no resonance.
     */
    private static String ultimateName(NameDictionary dict, SoulSpec spec, String resonance) {
        if (resonance != null && dict.resonances().containsKey(resonance + "/ultimate")) {
            return dict.resonances().get(resonance + "/ultimate");
        }
        return NameGenerator.abilityName(dict, spec.principle(), ObjectKind.SPACE, spec.primaryElement(),
            null, spec.seed(), spec.awakeningIndex(), "ultimate");
    }

    // ─────────────────────────── underside ───────────────────────────

    /**
     * Builds the underside ability for a deviation id. A positive {@code load} tags it as a
     * deviation and doubles its nominal budget.
     */
    public static AbilitySpec underside(SoulSpec spec, String deviationId, int load,
                                        int cooldownTicks, String nameRu, String nameEn) {
        // The primary ability only feeds the damage floor of o03.
        AbilitySpec primary = spec.primary();
        double damage = 0.0, durationS = 0.0, radiusBlocks = 0.0, rangeBlocks = 16.0;
        int projectiles = 1;
        // Each deviation id sets only the fields it uses, and the rest keep zero damage, radius
        // and duration, range 16 and one projectile. An unrecognised id gets just a 3 s duration.
        switch (deviationId) {
            case "o01" -> { durationS = 5; radiusBlocks = 16; }
            case "o02" -> { durationS = 0.1; }
            // Damage is the primary's damage but never below 4, with a 64-block range.
            case "o03" -> { damage = Math.max(4.0, primary.damage()); rangeBlocks = 64.0; }
            case "o04" -> { durationS = 4; damage = 20; }
            case "o05" -> { durationS = 3; radiusBlocks = 5; }
            case "o06" -> { durationS = 4; radiusBlocks = 5; }
            case "o07" -> { durationS = 2; projectiles = 3; }
            case "o08" -> { durationS = 6; damage = 0.5; }
            case "o09" -> { durationS = 10; }
            case "o10" -> { durationS = 8; damage = 0.6; radiusBlocks = 8; }
            case "o11" -> { durationS = 20; }
            case "o12" -> { durationS = 5; damage = 0.3; radiusBlocks = 24; }
            case "o13" -> { durationS = 600; }
            default -> { durationS = 3.0; }
        }
        List<String> tags = load > 0 ? List.of("deviation") : List.of();
        // Underside abilities carry no secondary element or resonance and a price of 0, and the
        // load is also passed in the final load-cost position.
        return new AbilitySpec("underside:" + deviationId, spec.principle(), spec.object(), spec.primaryElement(),
            null, spec.form(), spec.range(), spec.condition(), null, damage, 0.0, 0.0,
            radiusBlocks, durationS, projectiles, rangeBlocks, cooldownTicks, 0, 0.0, 0.0,
            load > 0 ? 200.0 : 100.0, 0.0, tags, nameRu, nameEn, load);
    }

    // ─────────────────────────── helpers ───────────────────────────

    /** A profile whose axis shares come from the growth deltas (for object re-draws). */
    private static Profile pseudoProfile(SoulSpec spec, double[] axisDelta, double[] traceDelta) {
        // Only positive axis deltas count. Example: deltas 2, -1 and 2 on three axes, zero
        // elsewhere, give shares 0.5, 0 and 0.5. If no axis grew, each axis gets an equal 1/COUNT
        // share instead of dividing by zero.
        double total = 0.0;
        for (double d : axisDelta) total += Math.max(0.0, d);
        double[] shares = new double[Axis.COUNT];
        for (int i = 0; i < shares.length; i++) {
            shares[i] = total > 0.0 ? Math.max(0.0, axisDelta[i]) / total : 1.0 / Axis.COUNT;
        }
        // The arrays are cloned, so the profile and the caller's arrays stay independent; element
        // shares are passed as all zeros.
        return new Profile(shares, shares.clone(), axisDelta.clone(), spec.inputPolarities().clone(),
            spec.inputBreadth(), traceDelta.clone(), new double[Element.COUNT], 0.0, 0.0, Map.of());
    }
}
