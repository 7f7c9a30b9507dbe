/*
 * Turns a principle and object pair, element choice, range and condition into a priced
 * AbilitySpec. assemble derives a budget from BudgetPrices and the range, and spends a random part
 * of it on cooldown seconds. The rest goes to buy, which splits it across parameters using the
 * shares from template and the limits from caps. The bought values, a reach choice and random
 * peaceful-mode values are packed into an AbilitySpec. limitTags then checks that spec, and if it
 * returns any tags, withTags rebuilds the record with them. All methods are static and keep no
 * state between calls; randomness comes only from the SoulRandom passed in.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AbilityAssembler {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private AbilityAssembler() {
    }

    /**
     * A spec whose spent budget is more than this multiple of primaryBudget gets the power tag;
     * with primaryBudget 10, spending above 15 qualifies.
     */
    public static final double ULTIMATE_POWER_FACTOR = 1.5;
    /**
     * Radius cap for STASIS and INVERSION on PROJECTILE, and also the radius above which limitTags
     * adds world_rule for them.
     */
    public static final double MAX_PROJECTILE_STASIS_RADIUS = 4.0;
    /**
     * Thresholds for the mass tag: a radius strictly above 6.0, or 5 or more targets.
     */
    public static final double MASS_RADIUS = 6.0;
    public static final int MASS_TARGETS = 5;
    public static final double HOLDING_ABSORB_SHARE = 0.40;
    public static final double ABSORB_SHARE = 0.35;
    /**
     * Reach cap for TRANSFER on CREATURE or BLOCK, and also the reach above which such a spec is
     * tagged stasis.
     */
    public static final double FORCED_TRANSFER_MAX = 4.0;
    /**
     * Radius cap for GENESIS on BLOCK; at 4.0 the wall is 9 wide and 27 blocks, exactly
     * MAX_BLOCKS.
     */
    public static final double GENESIS_RADIUS_MAX = 4.0;
    public static final int GENESIS_WALL_HEIGHT = 3;
    public static final int MAX_BLOCKS = 27;
    /**
     * Upper limit on the targets cap for swarms, whatever the number of units.
     */
    public static final int SWARM_TARGETS_MAX = 4;
    /**
     * Reach used for AUTONOMOUS range when no reach was bought and the condition is not TOUCH.
     */
    public static final double AUTONOMOUS_REACH = 12.0;

    public static AbilitySpec assemble(String slot, Principle principle, ObjectKind object, Element primary,
                                       Element secondary, Form delivery, Range range, Condition condition,
                                       String resonance, BudgetPrices prices, SoulRandom random,
                                       String nameRu, String nameEn) {
        // Convenience form with no swarm units and no budget bonus, so no targets share is forced
        // and the budget is not raised.
        return assemble(slot, principle, object, primary, secondary, delivery, range, condition, resonance, 0, 0.0,
                prices, random, nameRu, nameEn);
    }

    public static AbilitySpec assemble(String slot, Principle principle, ObjectKind object, Element primary,
                                       Element secondary, Form delivery, Range range, Condition condition,
                                       String resonance, int swarmUnits, double budgetBonus,
                                       BudgetPrices prices, SoulRandom random, String nameRu, String nameEn) {
        // Scales the primary budget by the range multiplier, by 1 + pureBonus when no primary
        // element is given, and by the bonus clamped to 0..0.15; for example, 10 × 1.2 × 1.0 ×
        // 1.15 = 13.8 when a 0.2 bonus is requested.
        double budget = prices.primaryBudget() * range.budgetMultiplier()
                * (primary == null ? 1.0 + prices.pureBonus() : 1.0)
                * (1.0 + Math.max(0.0, Math.min(0.15, budgetBonus)));

        // Cooldown seconds are bought first: the bound passed to nextInt is a quarter of the
        // budget in cooldown-second units, kept between 1 and 12; with budget 10 and
        // cooldownSecond 0.5 the bound is 5.
        int cooldownSeconds = 1 + random.nextInt(Math.max(1,
                Math.min(12, (int) (budget * 0.25 / prices.cooldownSecond()))));
        // The cooldown purchase is paid before any parameter, so only the rest reaches buy.
        double spentOnCooldown = cooldownSeconds * prices.cooldownSecond();
        double remaining = budget - spentOnCooldown;

        // template returns a fresh map on each call, so the ZONE and swarm edits below cannot leak
        // into other abilities.
        Map<Param, Double> shares = template(principle, object);
        if (condition == Condition.ZONE) {
            // зона как условие: часть долей уходит на радиус и число целей
            shares.replaceAll((param, share) -> share * 0.75);
            // merge adds to a radius share already in the template or creates one at 0.15; a
            // template summing to 1.0 sums to 1.0 again after this (0.75 + 0.15 + 0.10).
            shares.merge(Param.RADIUS, 0.15, Double::sum);
            // Stasis on projectiles gets no extra targets share, so its shares total 0.90 after
            // the ZONE edit.
            if (principle != Principle.STASIS || object != ObjectKind.PROJECTILE) {
                shares.merge(Param.TARGETS, 0.10, Double::sum);
            }
        }
        // Caps are built per call as a mutable map, so the swarm branch can override the targets
        // cap without affecting other abilities.
        Map<Param, Double> caps = caps(principle, object);
        if (swarmUnits > 0) {
            // рой: доля на число целей, потолок целей по числу единиц
            if (!shares.containsKey(Param.TARGETS)) {
                shares.replaceAll((param, value) -> value * 0.80);
                shares.put(Param.TARGETS, 0.20);
            }
            // Swarm caps targets at the unit count but never above 4, replacing the default or
            // REPEAT cap; 2 units allow at most 2 targets.
            caps.put(Param.TARGETS, (double) Math.min(SWARM_TARGETS_MAX, swarmUnits));
        }

        // buy gets the post-cooldown remainder; spent is recomputed afterwards from the bought
        // values rather than taken from buy.
        Map<Param, Double> values = buy(shares, caps, remaining, prices);
        if (!combat(values, object)) {
            // без боевого эффекта докупается урон
            shares.merge(Param.DAMAGE, 0.30, Double::sum);
            // The retry starts again from base values with the same remainder, so the first
            // purchase is discarded rather than topped up.
            values = buy(shares, caps, remaining, prices);
        }

        double spent = spentOnCooldown;
        for (Map.Entry<Param, Double> e : values.entrySet()) {
            // Each parameter costs only what lies above its base: a targets value of 3 at
            // extraTarget 2 adds (3 − 1) × 2 = 4, and a STOP zeroed by buy adds nothing.
            spent += (e.getValue() - e.getKey().base) * price(e.getKey(), prices);
        }

        // A bought REACH wins; otherwise TOUCH uses range.blocks() clipped to 4 for HUMANOID
        // delivery or 6 otherwise, and any other condition uses 12 for AUTONOMOUS range or
        // range.blocks() for the rest.
        double reach = values.containsKey(Param.REACH)
                ? values.get(Param.REACH)
                : switch (condition) {
                    case TOUCH -> Math.min(range.blocks(), delivery == Form.HUMANOID ? 4.0 : 6.0);
                    default -> range == Range.AUTONOMOUS ? AUTONOMOUS_REACH : range.blocks();
                };
        // Peaceful-mode values are drawn independently of the budget and are not counted in spent;
        // the peaceful cooldown moves in steps of 20 ticks from 200.
        int peacefulCooldown = 200 + 20 * random.nextInt(21);
        double peacefulDuration = 5 + random.nextInt(11);
        double peacefulRadius = 4 + random.nextInt(5);

        // Parameters that were not bought become 0, except targets, which defaults to 1 and is
        // rounded to an int. The cooldown is stored as (20 − seconds) × 20 ticks, so 3 bought
        // seconds give 340 ticks and more seconds mean a shorter cooldown. Budget and spent are
        // rounded to 0.01, and the tag list starts empty.
        AbilitySpec spec = new AbilitySpec(slot, principle, object, primary, secondary, delivery, range, condition,
                resonance, values.getOrDefault(Param.DAMAGE, 0.0), values.getOrDefault(Param.STOP, 0.0),
                values.getOrDefault(Param.CONTROL, 0.0), values.getOrDefault(Param.RADIUS, 0.0),
                values.getOrDefault(Param.DURATION, 0.0),
                (int) Math.round(values.getOrDefault(Param.TARGETS, 1.0)), reach,
                (20 - cooldownSeconds) * 20, peacefulCooldown, peacefulDuration, peacefulRadius,
                round(budget, 0.01), round(spent, 0.01), List.of(), nameRu, nameEn, 0);
        // Tags are computed from the finished spec because they depend on its final radius, reach,
        // targets and spent.
        List<String> limits = limitTags(spec, prices);
        // The record is rebuilt only when at least one tag applies; otherwise the spec with the
        // empty list is returned unchanged.
        return limits.isEmpty() ? spec : withTags(spec, limits);
    }

    /**
     * Теги ограничений, делающие способность ультимативной: массовый стоп, правило мира,
     * массовость или превышение бюджета.
     */
    public static List<String> limitTags(AbilitySpec spec, BudgetPrices prices) {
        // Each check appends one tag. The two stasis checks need different principles, and so do
        // the two world_rule checks, so no tag appears twice. With the caps from caps(), specs
        // straight from assemble never pass the projectile radius, forced transfer, genesis wall
        // or mass thresholds, so for them only stasis and power can arise.
        List<String> tags = new ArrayList<>();
        // Tagged only for STASIS with a stop that holds two or more targets.
        if (spec.stopSeconds() > 0.0 && spec.principle() == Principle.STASIS
                && stopTargets(spec) > 1) {
            tags.add("stasis");
        }
        if ((spec.principle() == Principle.STASIS || spec.principle() == Principle.INVERSION)
                && spec.object() == ObjectKind.PROJECTILE && spec.radius() > MAX_PROJECTILE_STASIS_RADIUS) {
            tags.add("world_rule");
        }
        // Forced transfer of a creature or block beyond 4 blocks shares the stasis tag.
        if (spec.principle() == Principle.TRANSFER
                && (spec.object() == ObjectKind.CREATURE || spec.object() == ObjectKind.BLOCK)
                && spec.reach() > FORCED_TRANSFER_MAX) {
            tags.add("stasis");
        }
        // A genesis radius of 4.5 floors to 4 and gives 27 blocks, which is still allowed; 5.0
        // gives 33 and is tagged.
        if (spec.principle() == Principle.GENESIS && spec.object() == ObjectKind.BLOCK
                && genesisBlocks(spec.radius()) > MAX_BLOCKS) {
            tags.add("world_rule");
        }
        // Either condition alone marks the spec as mass, for example 5 targets or a radius of 6.5.
        if (spec.targets() >= MASS_TARGETS || spec.radius() > MASS_RADIUS) {
            tags.add("mass");
        }
        // Compared with the primary budget, not the scaled budget, so range multipliers or the
        // pure bonus can push spent over the limit.
        if (spec.spent() > ULTIMATE_POWER_FACTOR * prices.primaryBudget()) {
            tags.add("power");
        }
        return tags;
    }

    /** Число блоков стены генезиса: ширина 2r+1, высота GENESIS_WALL_HEIGHT. */
    public static int genesisBlocks(double radius) {
        // Floor comes before doubling, so a radius of 2.9 gives width 5 and 15 blocks.
        return (2 * (int) Math.floor(radius) + 1) * GENESIS_WALL_HEIGHT;
    }

    /** Число целей под стопом: число целей способности, если стоп есть, иначе ноль. */
    public static int stopTargets(AbilitySpec spec) {
        return spec.stopSeconds() > 0.0 ? spec.targets() : 0;
    }

    private static AbilitySpec withTags(AbilitySpec spec, List<String> tags) {
        // Copies every component of spec and replaces only the tag list; loadCost is carried over
        // unchanged.
        return new AbilitySpec(spec.slot(), spec.principle(), spec.object(), spec.element(), spec.secondElement(),
                spec.delivery(), spec.range(), spec.condition(), spec.resonance(), spec.damage(), spec.stopSeconds(),
                spec.controlSeconds(), spec.radius(), spec.durationSeconds(), spec.targets(), spec.reach(),
                spec.cooldownTicks(), spec.peacefulCooldownTicks(), spec.peacefulDurationSeconds(),
                spec.peacefulRadius(), spec.budget(), spec.spent(), tags, spec.nameRu(), spec.nameEn(),
                spec.loadCost());
    }

    /**
     * Purchasable parameters. base is the value held before any spending and the point from which
     * cost is counted. cap is the default ceiling, which caps() and the swarm rule can only lower.
     */
    enum Param {
        DAMAGE(0.0, 6.0),
        STOP(0.0, 2.5),
        CONTROL(0.0, 4.0),
        /**
         * RADIUS, DURATION, TARGETS and REACH start from nonzero bases (1.5, 1.0, 1 and 3.0), so
         * they have these values before any money is spent on them.
         */
        RADIUS(1.5, 6.0),
        DURATION(1.0, 8.0),
        TARGETS(1.0, 4.0),
        REACH(3.0, 10.0);

        final double base;
        final double cap;

        Param(double base, double cap) {
            this.base = base;
            this.cap = cap;
        }
    }

    /** Доли бюджета по параметрам для пары принцип/объект; сумма долей не обязана быть единицей. */
    static Map<Param, Double> template(Principle principle, ObjectKind object) {
        // Insertion-ordered and new per call. Only relative sizes matter, because buy divides by
        // the total, so 0.40/0.60 splits money 2:3. A Principle value not listed in the switch
        // leaves the map empty.
        Map<Param, Double> w = new LinkedHashMap<>();
        switch (principle) {
            case STASIS -> {
                switch (object) {
                    // Stasis on projectiles has no damage, stop or control share; it still counts
                    // as combat through its duration, which starts at 1.0.
                    case PROJECTILE -> {
                        w.put(Param.RADIUS, 0.40);
                        w.put(Param.DURATION, 0.60);
                    }
                    case BLOCK -> {
                        w.put(Param.STOP, 0.40);
                        w.put(Param.RADIUS, 0.20);
                        w.put(Param.DAMAGE, 0.25);
                        w.put(Param.TARGETS, 0.15);
                    }
                    case SPACE -> {
                        w.put(Param.RADIUS, 0.25);
                        w.put(Param.DURATION, 0.35);
                        w.put(Param.STOP, 0.40);
                    }
                    default -> {
                        w.put(Param.STOP, 0.45);
                        w.put(Param.DAMAGE, 0.35);
                        w.put(Param.CONTROL, 0.20);
                    }
                }
            }
            case HOLDING -> {
                switch (object) {
                    case PROJECTILE -> {
                        w.put(Param.DURATION, 0.40);
                        w.put(Param.DAMAGE, 0.60);
                    }
                    case STATE -> {
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.50);
                        w.put(Param.CONTROL, 0.20);
                    }
                    case SOUND -> {
                        w.put(Param.DURATION, 0.35);
                        w.put(Param.DAMAGE, 0.45);
                        w.put(Param.RADIUS, 0.20);
                    }
                    default -> {
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.REACH, 0.30);
                    }
                }
            }
            case LINK -> {
                // LINK branches on SIGNAL alone; every other object takes the three-share split.
                if (object == ObjectKind.SIGNAL) {
                    w.put(Param.TARGETS, 0.30);
                    w.put(Param.DURATION, 0.30);
                    w.put(Param.DAMAGE, 0.20);
                    w.put(Param.CONTROL, 0.20);
                } else {
                    w.put(Param.TARGETS, 0.35);
                    w.put(Param.DURATION, 0.35);
                    w.put(Param.DAMAGE, 0.30);
                }
            }
            case REPEAT -> {
                switch (object) {
                    case SIGNAL -> {
                        w.put(Param.TARGETS, 0.40);
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.30);
                    }
                    case BLOCK -> {
                        w.put(Param.TARGETS, 0.30);
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                    }
                    case SOUND -> {
                        w.put(Param.DURATION, 0.35);
                        w.put(Param.DAMAGE, 0.45);
                        w.put(Param.RADIUS, 0.20);
                    }
                    default -> {
                        w.put(Param.DURATION, 0.40);
                        w.put(Param.DAMAGE, 0.60);
                    }
                }
            }
            case TRANSFER -> {
                switch (object) {
                    case PROJECTILE -> {
                        w.put(Param.DURATION, 0.35);
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DAMAGE, 0.35);
                    }
                    case SPACE -> {
                        w.put(Param.REACH, 0.35);
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.RADIUS, 0.25);
                    }
                    default -> {
                        w.put(Param.REACH, 0.25);
                        w.put(Param.DAMAGE, 0.45);
                        w.put(Param.CONTROL, 0.30);
                    }
                }
            }
            case REFLECTION -> {
                switch (object) {
                    case PROJECTILE -> {
                        w.put(Param.DURATION, 0.50);
                        w.put(Param.DAMAGE, 0.50);
                    }
                    default -> {
                        w.put(Param.DURATION, 0.40);
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.CONTROL, 0.20);
                    }
                }
            }
            case DIVISION -> {
                switch (object) {
                    case BLOCK -> {
                        w.put(Param.DAMAGE, 0.50);
                        w.put(Param.REACH, 0.30);
                        w.put(Param.CONTROL, 0.20);
                    }
                    case SPACE -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.CONTROL, 0.30);
                    }
                    default -> {
                        w.put(Param.DAMAGE, 0.55);
                        w.put(Param.DURATION, 0.25);
                        w.put(Param.TARGETS, 0.20);
                    }
                }
            }
            case ESCALATION -> {
                switch (object) {
                    case IMPULSE -> {
                        w.put(Param.DURATION, 0.50);
                        w.put(Param.DAMAGE, 0.30);
                        w.put(Param.CONTROL, 0.20);
                    }
                    default -> {
                        w.put(Param.DAMAGE, 0.50);
                        w.put(Param.DURATION, 0.50);
                    }
                }
            }
            case MARK -> {
                switch (object) {
                    case BLOCK -> {
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.CONTROL, 0.30);
                        w.put(Param.DURATION, 0.30);
                    }
                    case SPACE -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DAMAGE, 0.45);
                        w.put(Param.DURATION, 0.25);
                    }
                    case SOUND -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.CONTROL, 0.30);
                        w.put(Param.DURATION, 0.20);
                        w.put(Param.DAMAGE, 0.20);
                    }
                    default -> {
                        w.put(Param.DAMAGE, 0.50);
                        w.put(Param.TARGETS, 0.25);
                        w.put(Param.DURATION, 0.25);
                    }
                }
            }
            case INVERSION -> {
                switch (object) {
                    // Same shares as stasis on projectiles, and caps() gives it the same radius
                    // limit.
                    case PROJECTILE -> {
                        w.put(Param.RADIUS, 0.40);
                        w.put(Param.DURATION, 0.60);
                    }
                    case SPACE -> {
                        w.put(Param.RADIUS, 0.35);
                        w.put(Param.CONTROL, 0.35);
                        w.put(Param.DAMAGE, 0.30);
                    }
                    case STATE -> {
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.CONTROL, 0.40);
                        w.put(Param.TARGETS, 0.20);
                    }
                    default -> {
                        w.put(Param.DURATION, 0.40);
                        w.put(Param.DAMAGE, 0.35);
                        w.put(Param.CONTROL, 0.25);
                    }
                }
            }
            case ABSORPTION -> {
                switch (object) {
                    case PROJECTILE -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                    }
                    case BLOCK -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                        w.put(Param.CONTROL, 0.30);
                    }
                    default -> {
                        w.put(Param.DURATION, 0.40);
                        w.put(Param.DAMAGE, 0.60);
                    }
                }
            }
            case GENESIS -> {
                switch (object) {
                    case PROJECTILE -> {
                        // Genesis projectiles put most of their money into damage, which caps()
                        // limits to 4.0.
                        w.put(Param.TARGETS, 0.35);
                        w.put(Param.DAMAGE, 0.65);
                    }
                    case SPACE -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DURATION, 0.30);
                        w.put(Param.DAMAGE, 0.40);
                    }
                    default -> {
                        w.put(Param.RADIUS, 0.30);
                        w.put(Param.DURATION, 0.35);
                        w.put(Param.DAMAGE, 0.35);
                    }
                }
            }
        }
        return w;
    }

    static Map<Param, Double> caps(Principle principle, ObjectKind object) {
        // Starts from each Param's default cap and applies overrides in order; rules using
        // Math.min only narrow the value already set.
        Map<Param, Double> caps = new EnumMap<>(Param.class);
        for (Param p : Param.values()) {
            caps.put(p, p.cap);
        }
        // The 6.0 radius default is always replaced: 4.0 for stasis on projectiles, 3.0 for other
        // stasis, and 5.0 for the rest.
        caps.put(Param.RADIUS, principle == Principle.STASIS
                ? object == ObjectKind.PROJECTILE ? MAX_PROJECTILE_STASIS_RADIUS : 3.0 : 5.0);
        // HOLDING on STATE gets 4.0 here and keeps it after the min with 5.0 below; other HOLDING
        // objects drop from 8.0 to 5.0.
        if (principle == Principle.HOLDING && object == ObjectKind.STATE) {
            caps.put(Param.DURATION, 4.0);
        }
        if (principle == Principle.HOLDING && object == ObjectKind.PROJECTILE
                || principle == Principle.REPEAT && object == ObjectKind.CREATURE) {
            caps.put(Param.DAMAGE, 4.0);
        }
        // REPEAT on anything but CREATURE caps targets at 3; REPEAT on CREATURE keeps 4 targets
        // but is capped at 4.0 damage above.
        if (principle == Principle.REPEAT && object != ObjectKind.CREATURE) {
            caps.put(Param.TARGETS, 3.0);
        }
        if (principle == Principle.HOLDING) {
            caps.put(Param.DURATION, Math.min(caps.get(Param.DURATION), 5.0));
        }
        if (principle == Principle.INVERSION && object == ObjectKind.PROJECTILE) {
            // Matches the stasis projectile limit, keeping such specs at or below the world_rule
            // radius.
            caps.put(Param.RADIUS, MAX_PROJECTILE_STASIS_RADIUS);
        }
        if (principle == Principle.TRANSFER
                && (object == ObjectKind.CREATURE || object == ObjectKind.BLOCK)) {
            // Holds forced transfer reach at the stasis-tag threshold, never above it.
            caps.put(Param.REACH, FORCED_TRANSFER_MAX);
        }
        if (principle == Principle.GENESIS && object == ObjectKind.BLOCK) {
            // Overrides the 5.0 set above so the genesis wall stays within MAX_BLOCKS.
            caps.put(Param.RADIUS, GENESIS_RADIUS_MAX);
        }
        if (principle == Principle.REFLECTION || principle == Principle.ABSORPTION
                || principle == Principle.ESCALATION) {
            // These principles differ from HOLDING, so here duration falls from 8.0 to 6.0.
            caps.put(Param.DURATION, Math.min(caps.get(Param.DURATION), 6.0));
        }
        if (principle == Principle.ESCALATION || (principle == Principle.GENESIS
                && object == ObjectKind.PROJECTILE)) {
            // Escalation damage is capped at 4.0 for every object.
            caps.put(Param.DAMAGE, 4.0);
        }
        return caps;
    }

    private static Map<Param, Double> buy(Map<Param, Double> shares, Map<Param, Double> caps,
                                          double budget, BudgetPrices prices) {
        // Each pass gives every open parameter pool × share / openTotal, converts it to units at
        // its price, clips it at the cap and floors it with quantize. Example: pool 12, prices 1,
        // damage 0.6 and duration 0.4. Damage wants 7.2, gets 6 and closes; duration gets 1 + 4.8
        // = 5.8. In the second pass, the remaining 1.2 goes to duration alone, which reaches 7.0.
        Map<Param, Double> values = new EnumMap<>(Param.class);
        double total = 0;
        for (double s : shares.values()) {
            total += s;
        }
        double remaining = budget;
        Map<Param, Double> open = new LinkedHashMap<>(shares);
        for (Param p : shares.keySet()) {
            values.put(p, p.base);
        }
        // The loop stops early when less than 0.01 is left or every parameter has closed; after
        // two passes, any remainder stays unspent.
        for (int pass = 0; pass < 2 && remaining > 0.01 && !open.isEmpty(); pass++) {
            double openTotal = 0;
            for (double s : open.values()) {
                openTotal += s;
            }
            // pool is fixed for the pass, so each parameter's money does not depend on map order
            // even though remaining drops inside the loop.
            final double pool = remaining;
            List<Param> closed = new ArrayList<>();
            for (Map.Entry<Param, Double> e : open.entrySet()) {
                Param p = e.getKey();
                // Falls back to total only when the open shares sum to zero.
                double money = pool * e.getValue() / (openTotal == 0 ? total : openTotal);
                double unit = price(p, prices);
                double want = values.get(p) + money / unit;
                double wanted = Math.min(want, caps.get(p));
                // Flooring can leave part of money unspent; that part stays in remaining for the
                // next pass.
                double bought = quantize(p, wanted);
                remaining -= (bought - values.get(p)) * unit;
                values.put(p, bought);
                // Closing compares against the unquantized wish, so a parameter whose wish passed
                // its cap closes even if flooring left it below that cap.
                if (wanted < want) {
                    closed.add(p);
                }
            }
            closed.forEach(open::remove);
        }
        // A stop under a quarter second drops to zero after buying; its cost is not handed to
        // other parameters, and spent in assemble counts nothing for it.
        if (values.containsKey(Param.STOP) && values.get(Param.STOP) < 0.25) {
            values.put(Param.STOP, 0.0);
        }
        return values;
    }

    private static boolean combat(Map<Param, Double> v, ObjectKind object) {
        // Projectiles count as combat with any duration, and DURATION starts at 1.0, so projectile
        // templates with a duration share always pass.
        return v.getOrDefault(Param.DAMAGE, 0.0) > 0
                || v.getOrDefault(Param.STOP, 0.0) > 0
                || v.getOrDefault(Param.CONTROL, 0.0) > 0
                || object == ObjectKind.PROJECTILE && v.getOrDefault(Param.DURATION, 0.0) > 0;
    }

    private static double quantize(Param p, double v) {
        // Floors to the parameter's step and never rounds up: damage 3.74 becomes 3.5, targets 2.9
        // becomes 2, and duration 2.57 becomes 2.5.
        return switch (p) {
            case DAMAGE, REACH, RADIUS -> Math.floor(v * 2) / 2.0;
            case TARGETS -> Math.floor(v);
            default -> Math.floor(v * 10) / 10.0;
        };
    }

    static double price(Param p, BudgetPrices prices) {
        return switch (p) {
            case DAMAGE -> prices.damage();
            case STOP -> prices.stopSecond();
            case CONTROL -> prices.controlSecond();
            case RADIUS -> prices.radiusBlock();
            case DURATION -> prices.durationSecond();
            case TARGETS -> prices.extraTarget();
            // Reach is priced per four blocks, so one block costs a quarter; with
            // reachPerFourBlocks 2.0, a block costs 0.5.
            case REACH -> prices.reachPerFourBlocks() / 4.0;
        };
    }

    private static double round(double v, double step) {
        // Rounds to the nearest multiple of step; with 0.01, 13.847 becomes 13.85.
        return Math.round(v / step) * step;
    }
}
