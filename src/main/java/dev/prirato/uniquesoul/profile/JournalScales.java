/*
 * Turns a composition share into one of five journal intensity words.
 */
package dev.prirato.uniquesoul.profile;

/**
 * Intensity words shown in the journal for a composition share.
 */
public final class JournalScales {
	private JournalScales() {
	}

	public static final double[] BOUNDS = {0.05, 0.09, 0.14, 0.22};

	public static final String[] WORDS = {
			"barely", "faint", "noticeable", "clear", "strong"
	};

	/**
	 * Index of the first bound the share is below: 0.10 gives 2, and anything from 0.22 up gives
	 * 4.
	 */
	public static int level(double share) {
		for (int i = 0; i < BOUNDS.length; i++)
			if (share < BOUNDS[i])
				return i;
		return BOUNDS.length;
	}

	public static String word(double share) {
		return WORDS[level(share)];
	}
}
