/*
 * Immutable description of one generated soul: the input profile numbers, form and swarm settings,
 * principle, elements, spark, primary ability, look, names and generation bookkeeping. The compact
 * constructor copies the three lists. withForm rebuilds the record with new form-related parts and
 * keeps everything else. canonical flattens every component into one semicolon-separated key=value
 * string with fixed six-decimal numbers. The arrays are not copied and stay shared with whoever
 * passed them in.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Element;

import java.util.List;
import java.util.Locale;

/**
 * Спецификация, из которой строятся и предмет, и NBT.
 */
public record SoulSpec(
        int generatorVersion,
        long seed,
        int awakeningIndex,
        String path,
        double[] inputShares,
        double[] inputPolarities,
        double inputBreadth,
        double[] inputElementShares,

        Form form,
        boolean swarm,
        double swarmChance,
        int swarmUnits,
        Range range,

        Principle principle,
        ObjectKind object,
        Element primaryElement,
        Element secondElement,
        Condition condition,
        Manner manner,
        SparkInfo spark,
        AbilitySpec primary,
        List<String> passives,

        LookSpec look,

        List<String> namesRu,
        List<String> namesEn,

        int attempts,
        boolean fallback) {
    public SoulSpec {
        // List.copyOf returns unmodifiable lists and throws on a null list or null element, so
        // passives and names must be non-null. It also cuts the record off from later changes to
        // the ArrayLists that SoulSpecNbt.load builds.
        passives = List.copyOf(passives);
        namesRu = List.copyOf(namesRu);
        namesEn = List.copyOf(namesEn);
    }

    public boolean isPure() {
        // A null primary element marks a pure soul. canonical writes it as "pure", and NBT stores
        // it as an empty string.
        return primaryElement == null;
    }

    public String formKind() {
        // Adds the suffix "_swarm" to the form id only when the swarm flag is set.
        return swarm ? form.id() + "_swarm" : form.id();
    }

    /**
     * Спецификация со скорректированной формой.
     */
    public SoulSpec withForm(Form newForm, boolean newSwarm, int newUnits, Range newRange,
                             Condition newCondition, AbilitySpec newPrimary, List<String> newPassives) {
        // Arrays and the fields that are not replaced are passed by reference, so both specs share
        // inputShares and the other arrays. swarmChance is kept even when the unit count changes.
        return new SoulSpec(generatorVersion, seed, awakeningIndex, path, inputShares, inputPolarities,
                inputBreadth, inputElementShares, newForm, newSwarm, swarmChance, newUnits, newRange,
                principle, object, primaryElement, secondElement, newCondition, manner, spark,
                newPrimary, newPassives, look, namesRu, namesEn, attempts, fallback);
    }

    /**
     * Каноническая строка спецификации.
     */
    public String canonical() {
        StringBuilder b = new StringBuilder(1024);
        // The key order is fixed, so reordering or adding keys changes every canonical string
        // produced afterwards.
        b.append("v=").append(generatorVersion).append(";seed=").append(seed)
                .append(";n=").append(awakeningIndex).append(";path=").append(path);
        arr(b, "shares", inputShares);
        arr(b, "pol", inputPolarities);
        b.append(";breadth=").append(num(inputBreadth));
        arr(b, "el", inputElementShares);
        b.append(";form=").append(form.id()).append(";swarm=").append(swarm)
                .append(";swarmP=").append(num(swarmChance)).append(";units=").append(swarmUnits)
                .append(";range=").append(range.id())
                .append(";principle=").append(principle.id())
                .append(";object=").append(object.id())
                .append(";e1=").append(primaryElement == null ? "pure" : primaryElement.id())
                .append(";e2=").append(secondElement == null ? "-" : secondElement.id())
                .append(";cond=").append(condition.id()).append(";manner=").append(manner.id());
        // lowerHalf is appended with List.toString straight after the to value, with no separator,
        // for example "p:a->b[c, d]#7".
        b.append(";spark=").append(spark.param()).append(':').append(spark.from())
                .append("->").append(spark.to()).append(spark.lowerHalf()).append('#').append(spark.detail());
        AbilitySpec a = primary;
        // Unlike the NBT form, this leaves out the ability's second element and load cost. A null
        // resonance is appended as the text "null".
        b.append(";ability=").append(a.slot()).append(',').append(a.principle().id()).append(',')
                .append(a.object().id()).append(',').append(a.element() == null ? "pure" : a.element().id()).append(',')
                .append(a.delivery().id()).append(',').append(a.range().id()).append(',')
                .append(a.condition().id()).append(',').append(a.resonance()).append(',')
                .append(num(a.damage())).append(',').append(num(a.stopSeconds())).append(',')
                .append(num(a.controlSeconds())).append(',').append(num(a.radius())).append(',')
                .append(num(a.durationSeconds())).append(',').append(a.targets()).append(',')
                .append(num(a.reach())).append(',').append(a.cooldownTicks()).append(',')
                .append(a.peacefulCooldownTicks()).append(',').append(num(a.peacefulDurationSeconds())).append(',')
                .append(num(a.peacefulRadius())).append(',').append(num(a.budget())).append(',')
                .append(num(a.spent())).append(',').append(a.limitTags()).append(',')
                .append(a.nameRu()).append(',').append(a.nameEn());
        b.append(";passives=").append(passives);
        LookSpec l = look;
        // Integer.toHexString writes colors without padding, and negative values give eight hex
        // digits.
        b.append(";look=").append(l.materialBlock()).append(',').append(l.materialClass()).append(',')
                .append(Integer.toHexString(l.primaryColor())).append(',')
                .append(Integer.toHexString(l.secondaryColor())).append(',')
                .append(Integer.toHexString(l.glowColor())).append(',')
                .append(l.mask()).append(',').append(l.ornament()).append(',')
                .append(l.itemShape()).append(',').append(l.sparkPart()).append(',')
                .append(Integer.toHexString(l.sparkColor())).append(',').append(num(l.idleTempo()));
        // Names and passives use List.toString, so they appear as bracketed lists joined by ", ".
        b.append(";namesRu=").append(namesRu).append(";namesEn=").append(namesEn)
                .append(";attempts=").append(attempts).append(";fallback=").append(fallback);
        return b.toString();
    }

    private static void arr(StringBuilder b, String key, double[] values) {
        b.append(';').append(key).append('=');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            // Commas go only between values, so an empty array yields just "key=".
            b.append(num(values[i]));
        }
    }

    private static String num(double v) {
        // Locale.ROOT keeps the decimal point as a dot whatever the default locale is. Six
        // decimals round, so 0.1234567 becomes "0.123457", and values that differ only below 1e-6
        // give the same string.
        return String.format(Locale.ROOT, "%.6f", v);
    }
}
