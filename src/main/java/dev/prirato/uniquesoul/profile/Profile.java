package dev.prirato.uniquesoul.profile;

import java.util.List;
import java.util.Map;

/**
 * The output of the pipeline for one set of counters and one point in time.
 *
 * Two kinds of magnitude live here, deliberately not converted into one another:
 *
 *  - {@link #shares()} is a composition: how the eight axes divide this soul,
 *    experience mixed with the core bias. Sums to one.
 *  - {@link #rawAxes()} is a quantity: the evidence each axis rests on.
 */
public record Profile(
		double[] shares,
		double[] experience,
		double[] rawAxes,
		double[] polarities,
		double breadth,
		double[] traces,
		double[] elementShares,
		double alpha,
		double playHours,
		Map<Axis, List<Profile.Contribution>> topSources) {

	/** One counter's share of an axis: its capped, weighted value. */
	public record Contribution(String label, double raw, double value, double share) {
	}

	public double share(Axis axis) {
		return shares[axis.ordinal()];
	}

	public double polarity(Polarity polarity) {
		return polarities[polarity.ordinal()];
	}

	public double trace(Element element) {
		return traces[element.ordinal()];
	}

	public double elementShare(Element element) {
		return elementShares[element.ordinal()];
	}

	public Axis leadingAxis() {
		Axis best = Axis.PATH;
		for (Axis axis : Axis.values()) {
			if (shares[axis.ordinal()] > shares[best.ordinal()])
				best = axis;
		}
		return best;
	}
}
