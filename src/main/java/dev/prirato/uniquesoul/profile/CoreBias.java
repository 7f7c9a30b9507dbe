package dev.prirato.uniquesoul.profile;

import dev.prirato.uniquesoul.core.SoulRandom;

/**
 * The natal, hidden disposition: a multiplier per axis sampled from the seed.
 * The same seed always yields the same bias.
 */
public final class CoreBias {
	private CoreBias() {
	}

	/** The multiplier's range. */
	public static final double MIN = 0.75;
	public static final double MAX = 1.25;

	/**
	 * One multiplier in [MIN, MAX] per axis, in axis ordinal order.
	 */
	public static double[] fromSeed(long seed) {
		SoulRandom random = SoulRandom.stream(seed, "axis_bias");
		double[] bias = new double[Axis.COUNT];
		for (int i = 0; i < bias.length; i++)
			bias[i] = MIN + (MAX - MIN) * random.nextDouble();
		return bias;
	}

	/**
	 * A second, independent draw from the seed against a fixed chance.
	 */
	public static boolean innateDeviation(long seed, double chance) {
		return SoulRandom.stream(seed, "innate_deviation").nextDouble() < chance;
	}

	/** The normalised weights. */
	public static double[] shares(double[] bias) {
		double total = 0.0;
		for (double b : bias)
			total += b;

		double[] shares = new double[bias.length];
		for (int i = 0; i < bias.length; i++)
			shares[i] = bias[i] / total;
		return shares;
	}
}
