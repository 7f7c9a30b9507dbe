/*
 * Freezes a profile's arrays and scalars into a record and round-trips it through an NBT compound
 * tag. Timestamps are kept as longs, and every other value is packed into one int array at four
 * decimal places. save and load must walk that array in the same order for the values to come back
 * in the right fields.
 */
package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.Profile;

import net.minecraft.nbt.CompoundTag;

/**
 * A frozen profile as of one moment, stored as fixed-point integers.
 */
public record Snapshot(
        long gameTime,
        long playTicks,
        double[] shares,
        double[] rawAxes,
        double[] polarities,
        double breadth,
        double[] elementShares,
        double alpha,
        double[] traces) {

    /**
     * Gives four decimal places, so each stored value is a multiple of 0.0001.
     */
    private static final double SCALE = 10_000.0;

    public static Snapshot of(Profile profile, long gameTime, long playTicks) {
        // Clones each array so later changes to the profile's arrays leave this snapshot
        // unchanged.
        return new Snapshot(
                gameTime, playTicks,
                profile.shares().clone(),
                profile.rawAxes().clone(),
                profile.polarities().clone(),
                profile.breadth(),
                profile.elementShares().clone(),
                profile.alpha(),
                profile.traces().clone());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("time", gameTime);
        tag.putLong("play", playTicks);
        // The length assumes shares and rawAxes hold Axis.COUNT values, polarities Polarity.COUNT,
        // and elementShares and traces Element.COUNT each. A longer array would overrun the packed
        // buffer.
        int[] packed = new int[Axis.COUNT * 2 + Polarity.COUNT + 1 + Element.COUNT + 1 + Element.COUNT];
        int i = 0;
        for (double v : shares) packed[i++] = fixed(v);
        for (double v : rawAxes) packed[i++] = fixed(v);
        for (double v : polarities) packed[i++] = fixed(v);
        packed[i++] = fixed(breadth);
        for (double v : elementShares) packed[i++] = fixed(v);
        packed[i++] = fixed(alpha);
        for (double v : traces) packed[i++] = fixed(v);
        tag.putIntArray("v", packed);
        return tag;
    }

    public static Snapshot load(CompoundTag tag) {
        // Reads in the same order save writes.
        int[] packed = tag.getIntArray("v");
        int i = 0;
        double[] shares = new double[Axis.COUNT];
        double[] raw = new double[Axis.COUNT];
        double[] pol = new double[Polarity.COUNT];
        double[] el = new double[Element.COUNT];
        for (int k = 0; k < shares.length; k++) shares[k] = read(packed, i++);
        for (int k = 0; k < raw.length; k++) raw[k] = read(packed, i++);
        for (int k = 0; k < pol.length; k++) pol[k] = read(packed, i++);
        double breadth = read(packed, i++);
        for (int k = 0; k < el.length; k++) el[k] = read(packed, i++);
        double alpha = read(packed, i++);
        double[] traces = new double[Element.COUNT];
        for (int k = 0; k < traces.length; k++) traces[k] = read(packed, i++);
        return new Snapshot(tag.getLong("time"), tag.getLong("play"),
                shares, raw, pol, breadth, el, alpha, traces);
    }

    /**
     * For example, 0.25 becomes 2500. A magnitude above about 214748 does not fit once narrowed to
     * int.
     */
    private static int fixed(double v) {
        return (int) Math.round(v * SCALE);
    }

    private static double read(int[] packed, int i) {
        // An index past the end of the stored array reads as 0, so a short array fills the
        // remaining fields with zeros.
        return i < packed.length ? packed[i] / SCALE : 0;
    }
}
