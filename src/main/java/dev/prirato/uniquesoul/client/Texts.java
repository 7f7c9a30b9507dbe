/*
 * Builds the localized Components that describe a soul and its abilities, mostly by appending an
 * enum or spec id to a "uniquesoul." translation key. Numbers pass through fmt and are coloured
 * through tone as damage, value or cost. ability assembles a tooltip line list along one of three
 * paths: underside, ultimate or ordinary. effectArgs fixes the positional arguments handed to the
 * effect keys. Both the decimal format and the fallback resonance names follow
 * ClientSoulState.russian().
 */
package dev.prirato.uniquesoul.client;

import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.ObjectKind;
import dev.prirato.uniquesoul.generator.Principle;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Локализованные строки описаний души и способностей. Аргументы эффект-ключей
 * подставляются в общем порядке (см. effectArgs).
 *
 * <p>Числа окрашиваются по смыслу: урон, значение, цена в нагрузке.
 */
public final class Texts {

    /** #F0524F — цвет урона. */
    public static final int DAMAGE = 0xF0524F;
    /** #F8D769 — цвет значений. */
    public static final int VALUE = 0xF8D769;
    /** #EF7895 — цвет цены. */
    public static final int COST = 0xEF7895;

    private Texts() {}

    /** Текст заданного цвета. */
    public static MutableComponent tone(String text, int color) {
        // Plain literal with only its colour set; other style fields are left untouched.
        return Component.literal(text)
                .withStyle(s -> s.withColor(color));
    }

    /** Число урона — цветом урона. */
    public static MutableComponent damage(double v) {
        return tone(fmt(v), DAMAGE);
    }

    /** Число значения (длительность, радиус и т.п.) — цветом значений. */
    public static MutableComponent value(double v) {
        return tone(fmt(v), VALUE);
    }

    /**
     * The int overload prints digits directly and skips fmt's rounding.
     */
    public static MutableComponent value(int v) {
        return tone(Integer.toString(v), VALUE);
    }

    /** Число цены — цветом цены. */
    public static MutableComponent cost(int v) {
        return tone(Integer.toString(v), COST);
    }

    /**
     * Effect translations refer to these by position: stop seconds, damage, control seconds,
     * radius, duration, targets, reach; reordering them shifts every effect string.
     */
    private static Object[] effectArgs(AbilitySpec a) {
        return new Object[] {
                value(a.stopSeconds()), damage(a.damage()), value(a.controlSeconds()),
                value(a.radius()), value(a.durationSeconds()), value(a.targets()),
                value(a.reach())
        };
    }

    // ---- метка формы ----

    public static Component form(SoulSpec s) {
        return Component.translatable("uniquesoul.form." + s.form().id());
    }

    // ---- параметры души ----

    public static Component principle(Principle p) {
        return Component.translatable("uniquesoul.principle." + p.id());
    }

    public static Component object(ObjectKind o) {
        return Component.translatable("uniquesoul.object." + o.id());
    }

    public static Component element(Element e) {
        // без стихии — "pure" со своим цветом
        int color = e == null ? 0x35CFCC : e.color();
        return Component.translatable("uniquesoul.element." + (e == null ? "pure" : e.id()))
                .withStyle(s -> s.withColor(color));
    }

    /** Стихии: "primary" или "primary + second". */
    public static Component elements(SoulSpec s) {
        // Without a primary element the result is pure even if a second element is set; the second
        // is appended only after a primary.
        if (s.primaryElement() == null) {
            return element(null);
        }
        Component first = element(s.primaryElement());
        return s.secondElement() == null
                ? first
                : Component.empty().append(first).append(" + ").append(element(s.secondElement()));
    }

    public static Component condition(SoulSpec s) {
        return Component.translatable("uniquesoul.condition." + s.condition().id());
    }

    public static Component manner(SoulSpec s) {
        return Component.translatable("uniquesoul.manner." + s.manner().id());
    }

    public static Component range(SoulSpec s) {
        // The range line receives its block count as a value-coloured argument.
        return Component.translatable(
                "uniquesoul.range." + s.range().id(), value(s.range().blocks()));
    }

    public static String fmt(double v) {
        // Values within 1e-6 of an integer print without decimals (3.0000001 gives "3"); others
        // get one decimal, with a comma separator in the Russian locale (2.5 gives "2,5").
        if (Math.abs(v - Math.round(v)) < 1e-6) {
            return Long.toString(Math.round(v));
        }
        Locale locale = ClientSoulState.russian() ? Locale.forLanguageTag("ru") : Locale.ROOT;
        return String.format(locale, "%.1f", v);
    }

    // ---- искорка и пассивки ----

    public static Component spark(SoulSpec s) {
        String param = s.spark().param();
        // The spark parameter picks which key family receives the target id; range uses the short
        // range key, and an unknown parameter shows a dash while its label key is still
        // translated.
        Component value = switch (param) {
            case "manner" -> Component.translatable("uniquesoul.manner." + s.spark().to());
            case "object" -> Component.translatable("uniquesoul.object." + s.spark().to());
            case "condition" -> Component.translatable("uniquesoul.condition." + s.spark().to());
            case "range" -> Component.translatable("uniquesoul.range.short." + s.spark().to());
            case "second_element" -> Component.translatable("uniquesoul.element." + s.spark().to());
            default -> Component.literal("—");
        };
        return Component.translatable("uniquesoul.spark.line",
                Component.translatable("uniquesoul.spark.param." + param), value);
    }

    // ---- способности ----

    public static List<Component> ability(SoulSpec s) {
        // Shortcut that describes the soul's primary ability.
        return ability(s, s.primary());
    }

    public static List<Component> ability(SoulSpec s, AbilitySpec a) {
        List<Component> lines = new ArrayList<>();
        // Underside abilities list a description, cooldown in seconds (50 ticks gives 2.5) and
        // their load cost only when it is positive.
        if (a.isUnderside()) {
            lines.add(Component.translatable("uniquesoul.underside." + a.undersideId() + ".desc"));
            lines.add(Component.translatable("uniquesoul.ability.cooldown",
                    value(a.cooldownTicks() / 20.0)));
            if (a.loadCost() > 0) {
                lines.add(Component.translatable("uniquesoul.ability.load", cost(a.loadCost())));
            }
            return lines;
        }
        // Ultimate effects are keyed by principle alone; load is always listed, and the stasis
        // rule line depends on ClientSoulState.trueTimestop().
        if (a.isUltimate()) {
            lines.add(Component.translatable(
                    "uniquesoul.effect.ultimate." + a.principle().id(), effectArgs(a)));
            if (a.resonance() != null) {
                lines.add(Component.translatable("uniquesoul.resonance.line", resonanceName(a),
                        Component.translatableWithFallback(
                                "uniquesoul.resonance." + a.resonance() + ".desc", "")));
            }
            lines.add(Component.translatable("uniquesoul.ability.load", cost(a.loadCost())));
            lines.add(Component.translatable("uniquesoul.ability.cooldown", value(a.cooldownTicks() / 20.0)));
            if (a.principle() == Principle.STASIS) {
                lines.add(Component.translatable(ClientSoulState.trueTimestop()
                        ? "uniquesoul.ability.rule_true" : "uniquesoul.ability.rule_false"));
            }
            // Limit tags are shown as one comma-joined string.
            lines.add(Component.translatable("uniquesoul.ability.limit_tags",
                    String.join(", ", a.limitTags())));
            return lines;
        }
        // Ordinary effects are keyed by both principle and object.
        String key = "uniquesoul.effect." + a.principle().id() + "." + a.object().id();
        lines.add(Component.translatable(key, effectArgs(a)));
        if (a.resonance() != null) {
            lines.add(Component.translatable("uniquesoul.resonance.line", resonanceName(a),
                    Component.translatableWithFallback(
                            "uniquesoul.resonance." + a.resonance() + ".desc", "")));
        }
        // форма + условие + дальность
        lines.add(Component.translatable("uniquesoul.ability.delivery",
                form(s), condition(s), value(a.reach())));
        // Only these five conditions have a hint line.
        switch (a.condition()) {
            case MARK, RESPONSE, RHYTHM, STILLNESS, DELAY ->
                    lines.add(Component.translatable("uniquesoul.condition.hint." + a.condition().id()));
            default -> { /* остальные условия без подсказки */ }
        }
        if (s.swarm()) {
            lines.add(Component.translatable("uniquesoul.ability.swarm", value(s.swarmUnits())));
        }
        if (a.range() == Range.AUTONOMOUS) {
            lines.add(Component.translatable("uniquesoul.ability.autonomous"));
        }
        if (s.form() == Form.BLOCK) {
            lines.add(Component.translatable("uniquesoul.ability.block_form"));
        } else if (s.form() == Form.ARMOR) {
            lines.add(Component.translatable("uniquesoul.ability.armor_form"));
        }
        lines.add(Component.translatable("uniquesoul.ability.filling", element(a.element())));
        lines.add(Component.translatable("uniquesoul.ability.cooldown", value(a.cooldownTicks() / 20.0)));
        // LINK with a SIGNAL object gets its own ".signal" peaceful text; the line carries the
        // peaceful duration, radius and cooldown in seconds.
        String peacefulKey = "uniquesoul.peaceful." + a.principle().id()
                + (a.principle() == Principle.LINK && a.object() == ObjectKind.SIGNAL ? ".signal" : "");
        lines.add(Component.translatable("uniquesoul.ability.peaceful",
                Component.translatable(peacefulKey, value(a.peacefulDurationSeconds()), value(a.peacefulRadius())),
                value(a.peacefulCooldownTicks() / 20.0)));
        // The player-stasis note appears only for STASIS abilities with a positive stop time.
        if (a.principle() == Principle.STASIS && a.stopSeconds() > 0) {
            lines.add(Component.translatable("uniquesoul.ability.player_stasis"));
        }
        return lines;
    }

    private static Component resonanceName(AbilitySpec a) {
        // When no resonance key exists, the ability's own name is used, Russian or English
        // according to the client flag.
        return Component.translatableWithFallback("uniquesoul.resonance." + a.resonance(),
                ClientSoulState.russian() ? a.nameRu() : a.nameEn());
    }

    public static Component passiveName(String id) {
        return Component.translatable("uniquesoul.passive." + id);
    }

    /**
     * The description key shares the name key's id with a ".desc" suffix.
     */
    public static Component passiveDesc(String id) {
        return Component.translatable("uniquesoul.passive." + id + ".desc");
    }
}
