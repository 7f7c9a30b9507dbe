package dev.prirato.uniquesoul.profile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Everything the calculator reads, detached from any game object: stat blocks
 * (vanilla namespaced ids, e.g. {@code minecraft:oak_log}), tracker counters,
 * earned advancement ids, the notable-moment log, and the playtime.
 */
public record RawData(
		Map<String, Map<String, Long>> stats,
		Map<String, Long> trackers,
		Set<String> advancements,
		Map<String, Integer> moments,
		long playTicks) {

	public RawData {
		Map<String, Map<String, Long>> copy = new HashMap<>();
		stats.forEach((type, values) -> copy.put(type, Map.copyOf(values)));
		stats = Map.copyOf(copy);
		trackers = Map.copyOf(trackers);
		advancements = Set.copyOf(advancements);
		moments = Map.copyOf(moments);
	}

	public static RawData empty() {
		return new RawData(Map.of(), Map.of(), Set.of(), Map.of(), 0);
	}

	public long stat(String type, String id) {
		return stats.getOrDefault(type, Map.of()).getOrDefault(id, 0L);
	}

	public long tracker(String key) {
		return trackers.getOrDefault(key, 0L);
	}

	/**
	 * The counters minus a baseline, element-wise, keeping only positive
	 * differences. Playtime is differenced and clamped at zero; trackers,
	 * advancements and moments pass through unchanged.
	 */
	public RawData minus(Map<String, Map<String, Long>> baseline,
										 long baselinePlayTicks) {
		Map<String, Map<String, Long>> result = new HashMap<>();
		stats.forEach((type, values) -> {
			Map<String, Long> base = baseline.getOrDefault(type, Map.of());
			Map<String, Long> diff = new HashMap<>();
			values.forEach((id, value) -> {
				long delta = value - base.getOrDefault(id, 0L);
				if (delta > 0)
					diff.put(id, delta);
			});
			result.put(type, diff);
		});
		return new RawData(result, trackers, advancements, moments,
				Math.max(0L, playTicks - baselinePlayTicks));
	}
}
