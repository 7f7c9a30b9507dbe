/*
 * Describes which generator content is enabled: sets of forms, ranges, principles, objects,
 * elements, conditions and manners, resonance definitions keyed by id, a principle-to-object
 * compatibility map, and whether swarms are allowed. reduced() and full() build the two prepared
 * sets, and full() also merges externally supplied resonances under fixed acceptance rules. The
 * query methods combine these fields: objectsFor and pairs filter compatibility by the enabled
 * objects and principles, rangeAllowed and conditionAllowed apply per-form and per-range rules,
 * and resonance/resonanceDef look up definitions by pair or by id.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Набор доступного контента: какие формы, принципы, объекты и прочие оси
 * использовать и где они разрешены.
 */
public record ContentSet(
        Set<Form> forms,
        Set<Range> ranges,
        Set<Principle> principles,
        Set<ObjectKind> objects,
        Set<Element> elements,
        Set<Condition> conditions,
        Set<Manner> manners,
        Map<String, Resonance> resonanceDefs,
        Map<Principle, List<ObjectKind>> compatibility,
        boolean swarm
) {

    /**
     * Резонанс пары «принцип — стихия». Поле flourish — необязательный флёр
     * из словаря {@link #FLOURISHES}; без него пустая строка.
     */
    public record Resonance(String id, Principle principle, Element element,
                            double budgetBonus, boolean builtin, String flourish) {
        /**
         * Five-argument form used by every entry of BUILTIN_RESONANCES, so no builtin carries a
         * flourish.
         */
        public Resonance(String id, Principle principle, Element element,
                         double budgetBonus, boolean builtin) {
            this(id, principle, element, budgetBonus, builtin, "");
        }
    }

    /** Разрешённый словарь флёров для собственных резонансов. */
    public static final List<String> FLOURISHES =
            List.of("slow", "glow", "weakness", "pull", "lift");

    /**
     * Identifiers of the builtin resonances; they become keys in resonanceDefs and are what
     * resonance() returns for a matching pair.
     */
    public static final String FROZEN_TIME = "frozen_time";
    public static final String STILL_FIRE = "still_fire";
    public static final String SMOLDERING_SHELL = "smoldering_shell";
    public static final String CONDUCTOR = "conductor";
    public static final String REMEMBERING_STONE = "remembering_stone";
    public static final String HEADWIND = "headwind";
    public static final String BOTTOMLESS_MIRROR = "bottomless_mirror";
    public static final String CURRENT = "current";
    public static final String THRESHOLD = "threshold";
    public static final String GARDEN = "garden";

    /** Десять встроенных резонансов. */
    public static final List<Resonance> BUILTIN_RESONANCES = List.of(
            // STASIS
            new Resonance(FROZEN_TIME, Principle.STASIS, Element.FROST, 0, true),
            new Resonance(STILL_FIRE, Principle.STASIS, Element.FLAME, 0, true),
            // HOLDING
            new Resonance(SMOLDERING_SHELL, Principle.HOLDING, Element.FLAME, 0, true),
            // LINK
            new Resonance(CONDUCTOR, Principle.LINK, Element.SPARK, 0, true),
            // REPEAT
            new Resonance(REMEMBERING_STONE, Principle.REPEAT, Element.ECHO, 0, true),
            // INVERSION
            new Resonance(HEADWIND, Principle.INVERSION, Element.WIND, 0, true),
            // REFLECTION
            new Resonance(BOTTOMLESS_MIRROR, Principle.REFLECTION, Element.VOID, 0, true),
            // TRANSFER
            new Resonance(CURRENT, Principle.TRANSFER, Element.FLOW, 0, true),
            // GENESIS
            new Resonance(THRESHOLD, Principle.GENESIS, Element.STONE, 0, true),
            // ESCALATION
            new Resonance(GARDEN, Principle.ESCALATION, Element.SPROUT, 0, true));

    /** Урезанный набор: часть осей и первые четыре встроенных резонанса, без роя. */
    public static ContentSet reduced() {
        // Only the four principles enabled in the reduced set get entries; any other principle
        // falls back to an empty list in objectsFor.
        Map<Principle, List<ObjectKind>> compat = new EnumMap<>(Principle.class);
        compat.put(Principle.STASIS, List.of(ObjectKind.CREATURE, ObjectKind.PROJECTILE, ObjectKind.BLOCK, ObjectKind.SPACE));
        compat.put(Principle.HOLDING, List.of(ObjectKind.IMPULSE, ObjectKind.PROJECTILE, ObjectKind.STATE));
        compat.put(Principle.LINK, List.of(ObjectKind.CREATURE, ObjectKind.SIGNAL));
        compat.put(Principle.REPEAT, List.of(ObjectKind.CREATURE, ObjectKind.BLOCK, ObjectKind.SIGNAL));

        // Insertion order is kept, so resonance() scans entries in the order they were added.
        Map<String, Resonance> resonances = new LinkedHashMap<>();
        // The first four builtins are STASIS×FROST, STASIS×FLAME, HOLDING×FLAME and LINK×SPARK,
        // all within the reduced principles and elements; reordering BUILTIN_RESONANCES changes
        // which ones are included.
        for (Resonance r : BUILTIN_RESONANCES.subList(0, 4)) {
            resonances.put(r.id(), r);
        }
        return new ContentSet(
                EnumSet.of(Form.HUMANOID, Form.ITEM, Form.FORMLESS),
                EnumSet.of(Range.CLOSE, Range.MEDIUM, Range.FAR),
                EnumSet.of(Principle.STASIS, Principle.HOLDING, Principle.LINK, Principle.REPEAT),
                EnumSet.complementOf(EnumSet.of(ObjectKind.SOUND)),
                EnumSet.of(Element.FROST, Element.FLAME, Element.SPARK, Element.WIND),
                EnumSet.of(Condition.TOUCH, Condition.GAZE, Condition.ZONE),
                EnumSet.allOf(Manner.class),
                resonances,
                compat,
                false);
    }

    /**
     * Полный набор всех осей со встроенной совместимостью и без собственных
     * резонансов.
     */
    public static ContentSet full() {
        // With an empty extra list the result holds exactly the ten builtins.
        return full(defaultCompatibility(), List.of());
    }

    /**
     * Полный набор с загруженными реестрами: совместимость и собственные
     * резонансы поставляются данными.
     * {@link #defaultCompatibility()} — встроенные значения по умолчанию.
     */
    public static ContentSet full(Map<Principle, List<ObjectKind>> compatibility,
                                  List<Resonance> extra) {
        Map<String, Resonance> resonances = new LinkedHashMap<>();
        // Builtins go in first, so a custom resonance can never replace a builtin id or take a
        // builtin's principle×element pair.
        BUILTIN_RESONANCES.forEach(r -> resonances.put(r.id(), r));
        // Собственный резонанс принимается, только если его id свободен и пара
        // «принцип×стихия» ещё не занята; флёр не из словаря сбрасывается в
        // пустой, бонус бюджета ограничивается потолком.
        for (Resonance r : extra) {
            // The scan also sees custom entries accepted earlier in this loop, so among several
            // extras with the same pair or id only the first is kept; later ones are dropped
            // silently.
            boolean taken = resonances.values().stream().anyMatch(o ->
                    o.principle() == r.principle() && o.element() == r.element());
            if (!resonances.containsKey(r.id()) && !taken) {
                String flourish = FLOURISHES.contains(r.flourish()) ? r.flourish() : "";
                // Worked example: a bonus of 0.3 with flourish "glow" is clamped to 0.10; with an
                // unknown flourish such as "fog" the flourish becomes empty and the bonus is
                // clamped to 0.15; a negative bonus becomes 0.
                double cap = flourish.isEmpty() ? 0.15 : 0.10;  // с флёром потолок бонуса ниже
                // The builtin flag is always rewritten to false, whatever the supplied record
                // said.
                resonances.put(r.id(), new Resonance(r.id(), r.principle(), r.element(),
                        Math.max(0, Math.min(cap, r.budgetBonus())), false, flourish));
            }
        }
        Map<Principle, List<ObjectKind>> compat = new EnumMap<>(Principle.class);
        // Each list is copied, so later changes to the caller's lists do not reach this set;
        // principles missing from the supplied map simply have no compatible objects.
        compatibility.forEach((p, list) -> compat.put(p, List.copyOf(list)));
        return new ContentSet(
                EnumSet.allOf(Form.class),
                EnumSet.allOf(Range.class),
                EnumSet.allOf(Principle.class),
                EnumSet.allOf(ObjectKind.class),
                EnumSet.allOf(Element.class),
                EnumSet.allOf(Condition.class),
                EnumSet.allOf(Manner.class),
                resonances,
                compat,
                true);
    }

    /** Совместимость «принцип — объект» по умолчанию. */
    public static Map<Principle, List<ObjectKind>> defaultCompatibility() {
        // Returns a new mutable map on each call; full() copies it before storing, so callers may
        // edit the result freely.
        Map<Principle, List<ObjectKind>> c = new EnumMap<>(Principle.class);
        c.put(Principle.STASIS, List.of(ObjectKind.CREATURE, ObjectKind.PROJECTILE, ObjectKind.BLOCK, ObjectKind.SPACE));
        c.put(Principle.HOLDING, List.of(ObjectKind.IMPULSE, ObjectKind.PROJECTILE, ObjectKind.STATE, ObjectKind.SOUND));
        c.put(Principle.TRANSFER, List.of(ObjectKind.CREATURE, ObjectKind.PROJECTILE, ObjectKind.BLOCK, ObjectKind.SPACE));
        c.put(Principle.REFLECTION, List.of(ObjectKind.PROJECTILE, ObjectKind.STATE, ObjectKind.IMPULSE));
        c.put(Principle.LINK, List.of(ObjectKind.CREATURE, ObjectKind.SIGNAL));
        c.put(Principle.REPEAT, List.of(ObjectKind.CREATURE, ObjectKind.BLOCK, ObjectKind.SIGNAL, ObjectKind.SOUND));
        c.put(Principle.DIVISION, List.of(ObjectKind.CREATURE, ObjectKind.BLOCK, ObjectKind.SPACE));
        c.put(Principle.ESCALATION, List.of(ObjectKind.CREATURE, ObjectKind.STATE, ObjectKind.IMPULSE));
        c.put(Principle.MARK, List.of(ObjectKind.CREATURE, ObjectKind.BLOCK, ObjectKind.SPACE, ObjectKind.SOUND));
        c.put(Principle.INVERSION, List.of(ObjectKind.IMPULSE, ObjectKind.PROJECTILE, ObjectKind.STATE, ObjectKind.SPACE));
        c.put(Principle.ABSORPTION, List.of(ObjectKind.STATE, ObjectKind.PROJECTILE, ObjectKind.BLOCK));
        c.put(Principle.GENESIS, List.of(ObjectKind.BLOCK, ObjectKind.SPACE, ObjectKind.PROJECTILE));
        return c;
    }

    /**
     * Returns the key view of resonanceDefs directly, not a copy.
     */
    public Set<String> resonances() {
        return resonanceDefs.keySet();
    }

    /** Допустимые объекты для принципа с учётом осей набора. */
    public List<ObjectKind> objectsFor(Principle principle) {
        // Order follows the compatibility list; objects disabled in this set are dropped, and a
        // principle without an entry yields an empty list.
        return compatibility.getOrDefault(principle, List.of()).stream()
                .filter(objects::contains)
                .toList();
    }

    /** Все допустимые пары «принцип — объект». */
    public List<Map.Entry<Principle, ObjectKind>> pairs() {
        // Iterates Principle.values() in declaration order, skipping disabled principles, so the
        // result is grouped by principle in enum order and then by compatibility-list order.
        List<Map.Entry<Principle, ObjectKind>> result = new ArrayList<>();
        for (Principle p : Principle.values()) {
            if (!principles.contains(p)) {
                continue;
            }
            for (ObjectKind o : objectsFor(p)) {
                result.add(Map.entry(p, o));
            }
        }
        return result;
    }

    /**
     * A range outside the enabled set is rejected before any form rule applies.
     */
    public boolean rangeAllowed(Form form, Range range) {
        if (!ranges.contains(range)) {
            return false;
        }
        // The switch has no default, so it must list every Form constant; adding a form requires
        // adding a case here. Examples: HUMANOID with FAR gives false, ITEM with AUTONOMOUS gives
        // false, ARMOR accepts only CLOSE and MEDIUM.
        return switch (form) {
            case FORMLESS -> true;
            case HUMANOID -> range != Range.FAR;
            case ARMOR -> range == Range.CLOSE || range == Range.MEDIUM;
            case ITEM -> range != Range.AUTONOMOUS;
            case BLOCK -> true;
        };
    }

    /**
     * Besides set membership, the one fixed rule is that TOUCH is never allowed at FAR range.
     */
    public boolean conditionAllowed(Condition condition, Range range) {
        return conditions.contains(condition)
                && !(condition == Condition.TOUCH && range == Range.FAR);
    }

    /** Форма допускает исполнителей роя. */
    public static boolean swarmForm(Form form) {
        // Depends only on the form, not on this set's swarm flag; every form except FORMLESS
        // qualifies.
        return form != Form.FORMLESS;
    }

    /** Идентификатор резонанса пары «принцип — стихия» или {@code null}. */
    public String resonance(Principle principle, Element element) {
        // A missing element never has a resonance, so the scan is skipped.
        if (element == null) {
            return null;
        }
        // Linear scan returning the first definition whose pair matches; since full() keeps pairs
        // unique, at most one can match there.
        for (Resonance r : resonanceDefs.values()) {
            if (r.principle() == principle && r.element() == element) {
                return r.id();
            }
        }
        return null;
    }

    /** Определение резонанса по идентификатору. */
    public Resonance resonanceDef(String id) {
        // A null id gives null without touching the map; an unknown id also yields null.
        return id == null ? null : resonanceDefs.get(id);
    }
}
