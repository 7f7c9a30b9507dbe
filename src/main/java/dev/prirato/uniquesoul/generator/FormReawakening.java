package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Повторное пробуждение формы: по снимкам профиля за окно наигранного
 * времени ищется форма, устойчиво подходящая лучше нынешней, и душа
 * пересобирается под неё с сохранением сути.
 */
public final class FormReawakening {

    /** Окно снимков в часах наигранного. */
    public static final double WINDOW_HOURS = 20.0;
    /** Перевес кандидата над нынешней формой. */
    public static final double RATIO = 1.5;
    /** Доля снимков окна, голосующих за одного кандидата. */
    public static final double STABLE_SHARE = 0.8;
    /** Минимум снимков в окне. */
    public static final int MIN_SNAPSHOTS = 6;
    /** Пауза между предложениями в часах наигранного. */
    public static final double COOLDOWN_HOURS = 30.0;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private FormReawakening() {
    }

    /** Снимок: часы наигранного и профиль. */
    public record Sample(double playHours, Profile profile) {
    }

    /** Голос снимка: лучшая чужая форма и её перевес над нынешней. */
    public record Vote(double playHours, Form best, double ratio) {
    }

    /** Голос одного снимка: перевес лучшей чужой формы над нынешней. */
    public static Vote vote(Form current, double playHours,
                            Profile profile, ContentSet content) {
        Map<Form, Double> w = SoulGenerator.formWeights(profile, content);
        // The floor avoids division by zero when the current form has no weight. For example,
        // other weight 0.3 over current 0.2 gives ratio 1.5, which meets RATIO.
        double mine = Math.max(1e-9, w.getOrDefault(current, 0.0));
        Form best = current;
        // If no other form has positive weight, best stays current with ratio 0, and candidate()
        // ignores such votes. On ties, strict > keeps the first form seen in w's order.
        double bestWeight = 0.0;
        for (Map.Entry<Form, Double> e : w.entrySet()) {
            if (e.getKey() != current && e.getValue() > bestWeight) {
                best = e.getKey();
                bestWeight = e.getValue();
            }
        }
        return new Vote(playHours, best, bestWeight / mine);
    }

    /** Кандидат за окном снимков, либо {@code null}. */
    public static Form candidate(Form current, List<Sample> samples, double nowHours, ContentSet content) {
        return candidate(
                samples.stream().map(s -> vote(current, s.playHours(), s.profile(), content)).toList(),
                current, nowHours);
    }

    /** То же решение по готовым голосам. */
    public static Form candidate(List<Vote> votes, Form current, double nowHours) {
        // история должна дотягиваться до начала окна
        if (votes.isEmpty() || votes.stream().noneMatch(v -> v.playHours() <= nowHours - WINDOW_HOURS + 0.5)) {
            return null;
        }
        // The window keeps votes at or after now minus 20, for example from 80 on at now 100.
        List<Vote> window = votes.stream().filter(v -> v.playHours() >= nowHours - WINDOW_HOURS).toList();
        if (window.size() < MIN_SNAPSHOTS) {
            return null;
        }
        Map<Form, Integer> counts = new HashMap<>();
        for (Vote v : window) {
            // Only votes for another form with a ratio of at least 1.5 count.
            if (v.best() != current && v.ratio() >= RATIO) {
                counts.merge(v.best(), 1, Integer::sum);
            }
        }
        for (Map.Entry<Form, Integer> e : counts.entrySet()) {
            // With 6 snapshots the threshold is ceil(4.8) = 5. Because the share is above one
            // half, at most one form can reach it, so HashMap order cannot change the result.
            if (e.getValue() >= Math.ceil(STABLE_SHARE * window.size())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Прошёл ли срок с последнего предложения; отрицательное значение — предложений не было. */
    public static boolean cooldownOver(double lastOfferHours, double nowHours) {
        // For example, last offer at 40 and now 70 gives 30 ≥ 30, so the cooldown is over.
        return lastOfferHours < 0 || nowHours - lastOfferHours >= COOLDOWN_HOURS;
    }

    /**
     * Пересобрать душу под новую форму: принцип, объект, стихии, манера,
     * резонанс и имена сохраняются. Рой, число исполнителей, дальность,
     * условие, основная способность и пассивы выбираются заново.
     */
    public static SoulSpec apply(SoulSpec spec, Form form, ContentSet content,
                                 BudgetPrices prices, List<String> tuo) {
        // рой — по шансу души, если контент и форма его допускают
        SoulRandom random = SoulRandom.stream(spec.seed(),
                "reawaken#" + spec.awakeningIndex() + "/" + form.id());
        // Because && short-circuits, the chance draw happens only when the earlier checks pass.
        // This changes which value units then draws.
        boolean swarm = content.swarm() && ContentSet.swarmForm(form)
                && !tuo.contains("o03")
                && random.nextDouble() < spec.swarmChance();
        // Unit count lies in SWARM_MIN..SWARM_MAX inclusive, or 0 without a swarm.
        int units = swarm ? SoulGenerator.SWARM_MIN
                + random.nextInt(SoulGenerator.SWARM_MAX - SoulGenerator.SWARM_MIN + 1) : 0;

        // дальность и условие подгоняются под новую форму
        Range range = spec.range();
        // An unfit range falls back to MEDIUM when the form allows it, otherwise to CLOSE.
        if (!content.rangeAllowed(form, range)) {
            range = content.rangeAllowed(form, Range.MEDIUM) ? Range.MEDIUM : Range.CLOSE;
        }
        Condition condition = spec.condition();
        // The condition is checked against the adjusted range, so the range must be fixed first.
        if (!content.conditionAllowed(condition, range)) {
            condition = Condition.ZONE;
        }

        // основная способность собирается заново под новую форму
        // с прежним резонансом и именами
        AbilitySpec old = spec.primary();
        // An unknown or null resonance id gives a budget bonus of 0.
        ContentSet.Resonance def = content.resonanceDef(old.resonance());
        AbilitySpec primary = AbilityAssembler.assemble(
                "primary", spec.principle(), spec.object(),
                spec.primaryElement(), spec.secondElement(), form, range, condition,
                old.resonance(), units, def == null ? 0.0 : def.budgetBonus(), prices,
                SoulRandom.stream(spec.seed(),
                        "reawaken_budget#" + spec.awakeningIndex() + "/" + form.id()),
                old.nameRu(), old.nameEn());

        // Passives are rebuilt from the kept elements and manner for the new form.
        return spec.withForm(form, swarm, units, range, condition, primary,
                SoulGenerator.passives(spec.primaryElement(), spec.secondElement(), form, spec.manner()));
    }
}
