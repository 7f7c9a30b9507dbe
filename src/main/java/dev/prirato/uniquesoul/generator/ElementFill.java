/*
 * Maps each element to a fixed fill describing its effect in the four roles (accumulation,
 * transfer, strike, trace) plus the block it builds with. The fills are created once in a static
 * initializer and stored in an enum-keyed table. of() is the single lookup, and it returns a
 * shared pure-force fill when no element is given. Callers receive the same record instances on
 * every call, so the fills act as constants.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Element;

import java.util.EnumMap;
import java.util.Map;

/**
 * Наполнение стихии: что она делает в каждой из четырёх ролей и каким блоком
 * строит. Без стихии действует чистая сила.
 */
public record ElementFill(Accumulation accumulation, Transfer transfer,
                          Strike strike, Trace trace, String buildBlock) {

    /** Роль «накопление». */
    public enum Accumulation { FLARE, FREEZE, WAVE, PRESS, WHIRL, DISCHARGE, ENTANGLE, SONIC, RIFT, FORCE }
    /** Роль «передача». */
    public enum Transfer { IGNITE, CHILL, DOUSE, STEADY, SPEED, CHAIN, REGENERATE, REVEAL, WEIGHTLESS, NONE }
    /** Роль «удар». */
    public enum Strike { BURN, SLOW, PUSH_DOUSE, ARMOR_BREAK, KNOCKBACK, JOLT, ENTANGLE, REVEAL, PIERCE, BONUS }
    /** Роль «след». */
    public enum Trace { EMBERS, SNOW, WATER, STONE, UPDRAFT, REDSTONE, VINES, SOUND_MARK, RIFT, SIGN }

    /**
     * Filled only by the static block below, with nine entries; it is private and nothing else
     * writes to it after class initialization.
     */
    private static final Map<Element, ElementFill> TABLE = new EnumMap<>(Element.class);
    /**
     * Fill used when there is no element: raw force, no transfer effect, a bonus strike and a sign
     * trace.
     */
    private static final ElementFill PURE =
            new ElementFill(Accumulation.FORCE, Transfer.NONE, Strike.BONUS, Trace.SIGN,
                    "minecraft:light_blue_stained_glass");

    static {
        TABLE.put(Element.FLAME, new ElementFill(Accumulation.FLARE, Transfer.IGNITE, Strike.BURN, Trace.EMBERS, "minecraft:shroomlight"));
        TABLE.put(Element.FROST, new ElementFill(Accumulation.FREEZE, Transfer.CHILL, Strike.SLOW, Trace.SNOW, "minecraft:packed_ice"));
        TABLE.put(Element.FLOW, new ElementFill(Accumulation.WAVE, Transfer.DOUSE, Strike.PUSH_DOUSE, Trace.WATER, "minecraft:prismarine"));
        TABLE.put(Element.STONE, new ElementFill(Accumulation.PRESS, Transfer.STEADY, Strike.ARMOR_BREAK, Trace.STONE, "minecraft:cobblestone"));
        TABLE.put(Element.WIND, new ElementFill(Accumulation.WHIRL, Transfer.SPEED, Strike.KNOCKBACK, Trace.UPDRAFT, "minecraft:white_stained_glass"));
        TABLE.put(Element.SPARK, new ElementFill(Accumulation.DISCHARGE, Transfer.CHAIN, Strike.JOLT, Trace.REDSTONE, "minecraft:waxed_copper_block"));
        TABLE.put(Element.SPROUT, new ElementFill(Accumulation.ENTANGLE, Transfer.REGENERATE, Strike.ENTANGLE, Trace.VINES, "minecraft:moss_block"));
        TABLE.put(Element.ECHO, new ElementFill(Accumulation.SONIC, Transfer.REVEAL, Strike.REVEAL, Trace.SOUND_MARK, "minecraft:amethyst_block"));
        TABLE.put(Element.VOID, new ElementFill(Accumulation.RIFT, Transfer.WEIGHTLESS, Strike.PIERCE, Trace.RIFT, "minecraft:purpur_block"));
    }

    /** Наполнение стихии; без стихии ({@code null}) — чистая сила. */
    public static ElementFill of(Element element) {
        // A null element yields PURE; otherwise the result is the table entry, e.g. FLAME gives
        // FLARE, IGNITE, BURN, EMBERS and shroomlight, while an element with no entry gives null
        // from the map lookup.
        return element == null ? PURE : TABLE.get(element);
    }
}
