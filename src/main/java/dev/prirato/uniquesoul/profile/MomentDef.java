/*
 * Describes a moment: its trigger, target, threshold, axis and element weights.
 */
package dev.prirato.uniquesoul.profile;

import java.util.Map;

public record MomentDef(
		String id, String trigger, String target, long threshold,
		Map<Axis, Double> axisWeights,
		Map<Element, Double> elementWeights,
		boolean repeatable,
		String textKey) {

	public MomentDef {
		// Map.copyOf yields unmodifiable copies, rejecting null maps, keys or values.
		axisWeights = Map.copyOf(axisWeights);
		elementWeights = Map.copyOf(elementWeights);
	}
}
