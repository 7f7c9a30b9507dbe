/*
 * Exercises soul generation, the Simulation report, ability assembly and Needle edits, all through
 * GenerationInput values built the same way. input() fixes every argument except the seed and the
 * profile: a full content set, empty lists and maps, empty name dictionaries and default prices.
 * Differences between results therefore come only from those two values. The Needle tests take the
 * first offered option for a parameter and check what apply() returns.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Profile;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneratorTest {

    /**
     * The path, the empty collections, the 1, the dictionaries and the prices never vary, so a
     * test that passes the same seed and profile gets the same input.
     */
    private static GenerationInput input(long seed, Profile profile) {
        return new GenerationInput(seed, profile, GenerationInput.PATH_TEMPORARY, List.of(), 1,
                ContentSet.full(), List.of(), Map.of(), NameDictionary.EMPTY, NameDictionary.EMPTY,
                BudgetPrices.DEFAULT);
    }

    /** The generated soul without its seed field, so that two seeds compare by what was drawn. */
    private static String soul(long seed, Profile profile) {
        // The replace only matches a seed field that sits between two semicolons. For seed 7,
        // ";seed=7;" becomes ";", and any other layout leaves the string unchanged.
        return SoulGenerator.generate(input(seed, profile)).canonical().replace(";seed=" + seed + ";", ";");
    }

    @Test
    void sameSeedGivesSameSoulAndAnotherSeedAnother() {
        Profile profile = Simulation.randomProfile(1);
        // randomProfile(1) is called twice, so equality also requires that the same number gives
        // an equal profile.
        assertEquals(soul(7, profile), soul(7, Simulation.randomProfile(1)));
        assertNotEquals(soul(7, profile), soul(8, profile));
    }

    @Test
    void simulationReportsEverySoul() {
        // Each seed's profile comes from that same seed. The per-form counts must sum to 20, so
        // every soul lands in exactly one form.
        Simulation.Report report = Simulation.run(20, 42, seed -> input(seed, Simulation.randomProfile(seed)));
        assertEquals(20, report.count());
        assertEquals(20, report.forms().values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void stasisStoppingSeveralTargetsIsUltimate() {
        AbilitySpec a = AbilityAssembler.assemble("primary", Principle.STASIS, ObjectKind.BLOCK, null, null,
                Form.HUMANOID, Range.CLOSE, Condition.ZONE, "", BudgetPrices.DEFAULT, SoulRandom.stream(1, "t"), "", "");
        // Both conditions must hold together: a positive stop time and more than one target. The
        // limit tags must also be exactly the single "stasis".
        assertTrue(a.stopSeconds() > 0.0 && a.targets() > 1, a.toString());
        assertEquals(List.of("stasis"), a.limitTags());
    }

    @Test
    void noFormEnabledFallsBackToHumanoid() {
        ContentSet f = ContentSet.full();
        // Every field of the full set is copied except the forms, which are replaced by an empty
        // set.
        ContentSet noForms = new ContentSet(Set.of(), f.ranges(), f.principles(), f.objects(), f.elements(),
                f.conditions(), f.manners(), f.resonanceDefs(), f.compatibility(), f.swarm());
        SoulSpec spec = SoulGenerator.generate(new GenerationInput(7, Simulation.randomProfile(1),
                GenerationInput.PATH_TEMPORARY, List.of(), 1, noForms, List.of(), Map.of(), NameDictionary.EMPTY,
                NameDictionary.EMPTY, BudgetPrices.DEFAULT));
        assertTrue(spec.fallback() && spec.form() == Form.HUMANOID, spec.canonical());
    }

    @Test
    void conditionNeedleKeepsTheSecondAbilitysResonanceBudget() {
        // This set adds the "undertow" resonance (MARK with FLOW, 0.1, false), and the second
        // ability below names it. It is passed to options and apply, while the spec itself comes
        // from the default full set.
        ContentSet c = ContentSet.full(ContentSet.defaultCompatibility(),
                List.of(new ContentSet.Resonance("undertow", Principle.MARK, Element.FLOW, 0.1, false)));
        SoulSpec spec = SoulGenerator.generate(input(1, Simulation.randomProfile(1)));
        AbilitySpec second = AbilityAssembler.assemble("second", Principle.MARK, ObjectKind.CREATURE, Element.FLOW,
                null, spec.form(), spec.range(), spec.condition(), "undertow", 0, 0.1, BudgetPrices.DEFAULT,
                SoulRandom.stream(1, "t"), "", "");
        String condition = Needle.options(Needle.Param.CONDITION, spec, second, c).getFirst();
        Needle.Result r = Needle.apply(spec, second, Needle.Param.CONDITION, condition, c, BudgetPrices.DEFAULT);
        // Changing the condition must leave the second ability's budget exactly as assembled.
        assertEquals(second.budget(), r.second().budget());
    }

    @Test
    void secondElementNeedleReassemblesThePrimary() {
        SoulSpec spec = SoulGenerator.generate(input(1, Simulation.randomProfile(1)));
        String element = Needle.options(Needle.Param.SECOND_ELEMENT, spec, null, ContentSet.full()).getFirst();
        Needle.Result r = Needle.apply(spec, null, Needle.Param.SECOND_ELEMENT, element, ContentSet.full(),
                BudgetPrices.DEFAULT);
        // The offered option is an element id, so byId maps it back to the Element that the
        // rebuilt primary must carry.
        assertEquals(Element.byId(element), r.spec().primary().secondElement());
    }
}
