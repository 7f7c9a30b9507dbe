/*
 * Lets a caller swap one soul parameter (condition, manner, second element, or the second
 * ability's object) for another allowed value. options lists the allowed values as ids. apply
 * first checks the chosen value against that list, then rebuilds only what the change touches.
 * Abilities are reassembled through AbilityAssembler, keeping their names and resonance, and
 * manner or second-element changes recompute passives through copy. Each reassembly draws from a
 * SoulRandom stream labelled with the awakening index and the new value.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces one parameter of a soul with one of its allowed options, reassembling the affected
 * abilities where needed.
 */
public final class Needle {

    /**
     * SECOND_OBJECT changes only the second ability; CONDITION changes the soul and also rebuilds
     * the second ability when one exists.
     */
    public enum Param {
        CONDITION,
        MANNER,
        SECOND_ELEMENT,
        SECOND_OBJECT
    }

    private Needle() {}

    /**
     * The resulting soul and second ability; second is passed through as given, possibly null,
     * unless the needle rebuilt it.
     */
    public record Result(SoulSpec spec, AbilitySpec second) {}

    /** The options of a parameter, always excluding the current value. */
    public static List<String> options(Param param, SoulSpec spec, AbilitySpec second, ContentSet content) {
        List<String> result = new ArrayList<>();
        switch (param) {
            // A condition must differ from the current one and be allowed by the content for the
            // soul's range.
            case CONDITION -> {
                for (Condition condition : Condition.values()) {
                    if (condition != spec.condition() && content.conditionAllowed(condition, spec.range())) {
                        result.add(condition.id());
                    }
                }
            }
            case MANNER -> {
                for (Manner manner : Manner.values()) {
                    if (manner != spec.manner() && content.manners().contains(manner)) result.add(manner.id());
                }
            }
            case SECOND_ELEMENT -> {
                // Souls without a primary element get no element options. A candidate must differ
                // from both current elements, appear in the input element shares and be enabled in
                // the content; "none" is offered only to clear an existing second element.
                if (spec.primaryElement() == null) break;
                for (Element element : Element.values()) {
                    // only elements present in the input element shares
                    if (element != spec.primaryElement() && element != spec.secondElement()
                            && spec.inputElementShares()[element.ordinal()] > 0.0
                            && content.elements().contains(element)) {
                        result.add(element.id());
                    }
                }
                if (spec.secondElement() != null) result.add("none");
            }
            case SECOND_OBJECT -> {
                // Without a second ability there are no object options, which also keeps apply
                // from reaching the object branch with a null second.
                if (second == null) break;
                for (ObjectKind object : content.objectsFor(spec.principle())) {
                    if (object != spec.object() && object != second.object()) result.add(object.id());
                }
            }
        }
        return result;
    }

    /**
     * Applies a needle. The value must be one of {@link #options}; affected abilities are
     * reassembled with a stream seeded by the soul, awakening and new value, keeping their
     * resonance and names.
     */
    public static Result apply(SoulSpec spec, AbilitySpec second, Param param, String rawValue,
                               ContentSet content, BudgetPrices prices) {
        // Checking against options rejects the current value, values the content forbids, and any
        // parameter with no options, so each branch below can rely on its inputs; for example,
        // second is non-null in the object branch.
        if (!options(param, spec, second, content).contains(rawValue)) {
            throw new IllegalArgumentException(param + " cannot become " + rawValue);
        }
        // Swarm souls pass their unit count to reassembly, other souls pass 0.
        int engaged = spec.swarm() ? spec.swarmUnits() : 0;
        switch (param) {
            case CONDITION -> {
                Condition condition = byId(Condition.values(), rawValue);
                AbilitySpec primary = spec.primary();
                ContentSet.Resonance resDef = content.resonanceDef(primary.resonance());
                // Stream labels include the new value, so a different condition gives different
                // draws; primary and second use distinct labels, so their draws are independent.
                AbilitySpec newPrimary = AbilityAssembler.assemble("primary", spec.principle(), spec.object(),
                    spec.primaryElement(), spec.secondElement(), spec.form(), spec.range(), condition,
                    primary.resonance(), engaged, resDef == null ? 0.0 : resDef.budgetBonus(), prices,
                    SoulRandom.stream(spec.seed(), "needle#" + spec.awakeningIndex() + "/" + rawValue),
                    primary.nameRu(), primary.nameEn());
                ContentSet.Resonance secondRes = second == null ? null : content.resonanceDef(second.resonance());
                AbilitySpec newSecond = second == null ? null : AbilityAssembler.assemble("second",
                    second.principle(), second.object(), second.element(), null, spec.form(), spec.range(),
                    condition, second.resonance(), engaged, secondRes == null ? 0.0 : secondRes.budgetBonus(), prices,
                    SoulRandom.stream(spec.seed(), "needle_second#" + spec.awakeningIndex() + "/" + rawValue),
                    second.nameRu(), second.nameEn());
                // Only the condition and the primary change here; form, swarm, range and passives
                // are kept.
                return new Result(spec.withForm(spec.form(), spec.swarm(), spec.swarmUnits(), spec.range(),
                    condition, newPrimary, spec.passives()), newSecond);
            }
            case MANNER -> {
                Manner manner = byId(Manner.values(), rawValue);
                return new Result(copy(spec, manner, spec.secondElement()), second);
            }
            case SECOND_ELEMENT -> {
                // "none" clears the second element.
                Element element = "none".equals(rawValue) ? null : Element.byId(rawValue);
                AbilitySpec primary = spec.primary();
                ContentSet.Resonance resDef = content.resonanceDef(primary.resonance());
                AbilitySpec newPrimary = AbilityAssembler.assemble("primary", spec.principle(), spec.object(),
                    spec.primaryElement(), element, spec.form(), spec.range(), spec.condition(),
                    primary.resonance(), engaged, resDef == null ? 0.0 : resDef.budgetBonus(), prices,
                    SoulRandom.stream(spec.seed(), "needle_element#" + spec.awakeningIndex() + "/" + rawValue),
                    primary.nameRu(), primary.nameEn());
                // withForm installs the rebuilt primary first. copy then sets the new second
                // element and recomputes passives from the elements, form and manner. The second
                // ability is left untouched.
                return new Result(copy(spec.withForm(spec.form(), spec.swarm(), spec.swarmUnits(), spec.range(),
                    spec.condition(), newPrimary, spec.passives()), spec.manner(), element), second);
            }
            // Only the second ability is rebuilt, with the new object; the soul is returned as is.
            default -> {
                ObjectKind object = byId(ObjectKind.values(), rawValue);
                ContentSet.Resonance resDef = content.resonanceDef(second.resonance());
                AbilitySpec newSecond = AbilityAssembler.assemble("second", second.principle(), object,
                    second.element(), null, spec.form(), spec.range(), spec.condition(), second.resonance(),
                    engaged, resDef == null ? 0.0 : resDef.budgetBonus(), prices,
                    SoulRandom.stream(spec.seed(), "needle_object#" + spec.awakeningIndex() + "/" + rawValue),
                    second.nameRu(), second.nameEn());
                return new Result(spec, newSecond);
            }
        }
    }

    /**
     * Copies every field except manner and second element, and recomputes passives from primary
     * element, second element, form and manner, so both MANNER and SECOND_ELEMENT changes refresh
     * them.
     */
    private static SoulSpec copy(SoulSpec s, Manner manner, Element secondElement) {
        return new SoulSpec(s.generatorVersion(), s.seed(), s.awakeningIndex(), s.path(),
            s.inputShares(), s.inputPolarities(), s.inputBreadth(), s.inputElementShares(),
            s.form(), s.swarm(), s.swarmChance(), s.swarmUnits(), s.range(),
            s.principle(), s.object(), s.primaryElement(), secondElement, s.condition(),
            manner, s.spark(), s.primary(),
            SoulGenerator.passives(s.primaryElement(), secondElement, s.form(), manner),
            s.look(), s.namesRu(), s.namesEn(), s.attempts(), s.fallback());
    }

    /**
     * Matches the constant name ignoring case, so an id such as "precise" finds Manner.PRECISE; an
     * id that matches nothing throws IllegalArgumentException.
     */
    private static <E extends Enum<E>> E byId(E[] values, String id) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(id)) return value;
        }
        throw new IllegalArgumentException(id);
    }
}
