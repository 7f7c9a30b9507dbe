package dev.prirato.uniquesoul.profile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProfileCalculator {
	private ProfileCalculator() {
	}

	/** The source cap: no counter may reach more than this fraction of its axis. */
	public static final double SOURCE_CAP = 0.25;

	/**
	 * Fraction of each stationary kill removed from kill-based evidence. The
	 * reduction sits before logarithmic scaling and before axis caps.
	 */
	public static final double STATIONARY_DISCOUNT = 0.9;

	/** Play hours after which the core bias holds half of the mix. */
	public static final double CORE_HALF_LIFE_HOURS = 5.0;

	/** The minimum denominator of the breadth scale, in kinds. */
	public static final int BREADTH_REFERENCE_KINDS = 24;

	/** The stat types read for breadth. */
	public static final List<String> BREADTH_TYPES = List.of(
			"mined", "crafted", "killed", "used");

	/** Tracker key for stationary kills; per mob it is suffixed with ":" and the mob id. */
	public static final String STATIONARY_TRACKER = "kills_stationary";

	/**
	 * Background entries added to every axis before capping, so a thin axis
	 * is not carried by a single source.
	 */
	public static final double[] AXIS_BACKGROUND = {0.5, 0.5, 0.5};

	/**
	 * Builds the profile: capped axes with their top three sources, uncapped element traces,
	 * moments and polarities, then mixes the normalised experience with the core bias by play
	 * time.
	 */
	public static Profile compute(
			RawData input, SoulSources sources, TagResolver tags, double[] coreBias) {
		RawData raw = effective(input);
		double[] core = CoreBias.shares(coreBias);

		// Axes: capped, weighted sum of log-scaled counters.
		double[] rawAxes = new double[Axis.COUNT];
		Map<Axis, List<Profile.Contribution>> top = new EnumMap<>(Axis.class);
		for (Axis axis : Axis.values()) {
			List<Source> list = sources.axis(axis);
			double[] counters = new double[list.size()];
			double[] values = new double[list.size()];
			for (int i = 0; i < list.size(); i++) {
				counters[i] = evaluate(list.get(i), raw, tags);
				values[i] = contribution(list.get(i), counters[i]);
			}

			double[] withBackground = new double[values.length + AXIS_BACKGROUND.length];
			System.arraycopy(values, 0, withBackground, 0, values.length);
			System.arraycopy(AXIS_BACKGROUND, 0, withBackground,
					values.length, AXIS_BACKGROUND.length);
			double[] capped = cap(withBackground);
			double sum = 0.0;
			for (double v : capped)
				sum += v;

			rawAxes[axis.ordinal()] = sum;

			List<Profile.Contribution> contributions = new ArrayList<>();
			// Only source entries are listed. The background entries at the end of capped are left
			// out, though their share is in sum.
			for (int i = 0; i < list.size(); i++) {
				if (capped[i] > 0.0)
					contributions.add(new Profile.Contribution(
							list.get(i).label(), counters[i], capped[i],
							sum > 0.0 ? capped[i] / sum : 0.0));
			}
			contributions.sort(Comparator.comparingDouble(
					Profile.Contribution::value).reversed());
			top.put(axis, List.copyOf(
					contributions.subList(0, Math.min(3, contributions.size()))));
		}

		// Elements: uncapped sums of their sources.
		double[] traces = new double[Element.COUNT];
		for (Element element : Element.values()) {
			double sum = 0.0;
			for (Source source : sources.element(element))
				sum += contribution(source, evaluate(source, raw, tags));
			traces[element.ordinal()] = sum;
		}

		// This uses the same cap as each axis. Zero-valued sources leave the iteration unchanged,
		// so an axis whose sources are all zero sums to exactly this value; the tolerance absorbs
		// rounding.
		double background = 0.0;
		for (double value : cap(AXIS_BACKGROUND))
			background += value;
		boolean noExperience = true;
		for (double value : rawAxes)
			noExperience &= value <= background + 1e-9;

		// Moments add to their target axes and elements after the cap,
		// log-scaled by how often they happened.
		raw.moments().forEach((id, count) -> {
			// Moments are added after the cap and after the no-experience test, so SOURCE_CAP
			// never limits them. Unknown ids and non-positive counts are skipped. One occurrence
			// scales the weights by ln 2, about 0.69.
			MomentDef def = sources.moments().get(id);
			if (def == null || count <= 0)
				return;
			double factor = Math.log1p(count);
			def.axisWeights().forEach((axis, w) -> rawAxes[axis.ordinal()] += w * factor);
			def.elementWeights().forEach((element, w) -> traces[element.ordinal()] += w * factor);
		});

		// Polarities: the log-odds of the two sides, squashed.
		double[] polarities = new double[Polarity.COUNT];
		for (Polarity polarity : Polarity.values()) {
			double a = sideSum(sources.positive()
					.getOrDefault(polarity, List.of()), raw, tags);
			double b = sideSum(sources.negative()
					.getOrDefault(polarity, List.of()), raw, tags);
			// The +1 keeps empty sides finite. Equal sides give 0, and the result stays in (-1,
			// 1). With a = 3 and b = 0 it is tanh(ln 4) = 15/17, about 0.88.
			polarities[polarity.ordinal()] =
					Math.tanh(Math.log((a + 1.0) / (b + 1.0)));
		}

		// At 20 ticks per second an hour is 72000 ticks. alpha is 1 at zero hours, 0.5 at 5 hours
		// and 0.25 at 15 hours.
		double playHours = raw.playTicks() / 72000.0;
		double alpha = 1.0 / (1.0 + playHours / CORE_HALF_LIFE_HOURS);
		// A still-empty journal has no experience direction; it falls back to
		// the core bias.
		double[] experience = noExperience && raw.moments().isEmpty()
				? null : normalise(rawAxes);
		// Any recorded moment, even one with an unknown id, counts as experience here.
		if (experience == null)
			experience = core.clone();

		double[] mixed = new double[Axis.COUNT];
		for (int i = 0; i < mixed.length; i++)
			mixed[i] = (1.0 - alpha) * experience[i] + alpha * core[i];
		double[] shares = normalise(mixed);
		double[] elementShares = normalise(traces);
		// With no element evidence the shares are all zero instead of null.
		if (elementShares == null)
			elementShares = new double[Element.COUNT];

		return new Profile(shares, experience, rawAxes, polarities, breadth(raw),
				traces, elementShares, alpha, playHours, top);
	}

	/**
	 * Apply the kill de-emphasis: stationary kills are discounted from the
	 * total and per-mob kill stats. Trackers are passed on unchanged.
	 */
	public static RawData effective(RawData raw) {
		long stationary = raw.tracker(STATIONARY_TRACKER);
		// With no stationary kills the input itself is returned, not a copy.
		if (stationary == 0L)
			return raw;

		Map<String, Map<String, Long>> stats = new HashMap<>(raw.stats());
		Map<String, Long> custom = new HashMap<>(stats.getOrDefault("custom", Map.of()));
		long kills = custom.getOrDefault("minecraft:mob_kills", 0L);
		// Rounded and floored at zero: 100 kills with 50 stationary give 100 - 45 = 55.
		custom.put("minecraft:mob_kills",
				Math.max(0L, Math.round(kills - STATIONARY_DISCOUNT * stationary)));
		stats.put("custom", custom);

		Map<String, Long> killed = new HashMap<>(stats.getOrDefault("killed", Map.of()));
		killed.replaceAll((id, value) -> {
			// Each mob is discounted by its own suffixed tracker, not by the total.
			long still = raw.tracker(STATIONARY_TRACKER + ":" + id);
			return Math.max(0L,
					Math.round(value - STATIONARY_DISCOUNT * still));
		});
		stats.put("killed", killed);
		return new RawData(stats, raw.trackers(), raw.advancements(),
				raw.moments(), raw.playTicks());
	}

	public static double evaluate(Source source, RawData raw, TagResolver tags) {
		if (source.tracker() != null) {
			String key = source.tracker();
			// A trailing "*" sums every tracker whose key starts with the rest of the key.
			if (key.endsWith("*")) {
				String prefix = key.substring(0, key.length() - 1);
				long sum = 0;
				for (var entry : raw.trackers().entrySet())
					if (entry.getKey().startsWith(prefix))
						sum += entry.getValue();
				return sum;
			}
			return raw.tracker(key);
		}
		if (source.advancementPrefix() != null) {
			long count = 0;
			for (String id : raw.advancements())
				if (id.startsWith(source.advancementPrefix()))
					count++;
			return count;
		}

		Map<String, Long> values = raw.stats().getOrDefault(source.statType(), Map.of());
		Set<String> matched = new HashSet<>();
		// An id of "*" takes every id of the stat type. Only ids with a positive count are
		// matched.
		boolean all = source.ids().contains("*");
		for (String id : all ? values.keySet() : source.ids()) {
			if (values.getOrDefault(id, 0L) > 0)
				matched.add(id);
		}

		// Tag membership may add further ids.
		if (!source.tags().isEmpty()) {
			for (var entry : values.entrySet()) {
				// Tags are tried only for positive ids not yet matched, so no id counts twice.
				if (entry.getValue() <= 0 || matched.contains(entry.getKey())) continue;
				for (String tag : source.tags()) {
					if (tags.isIn(source.statType(), entry.getKey(), tag)) {
						matched.add(entry.getKey());
						break;
					}
				}
			}
		}

		// Every matched id has a positive value, so the get below always finds it.
		if (source.distinct())
			return matched.size();

		long sum = 0;
		for (String id : matched)
			sum += values.get(id);
		return sum;
	}

	/** weight * ln(1 + counter / unit). */
	public static double contribution(Source source, double counter) {
		// Non-positive counters add nothing. Weight 2, unit 10 and counter 10 give 2 ln 2, about
		// 1.39.
		return counter <= 0 ? 0.0 :
				source.weight() * Math.log1p(counter / source.unit());
	}

	/**
	 * Caps a vector so no entry exceeds {@link #SOURCE_CAP} of the total.
	 * The cap is relative, and capping lowers the total, so it is iterated to
	 * the fixpoint, for at most 64 rounds.
	 */
	public static double[] cap(double[] values) {
		double total = 0.0;
		for (double v : values)
			total += v;
		double limit = SOURCE_CAP * total;
		// The limit settles where it equals a quarter of the capped sum. For {4, 1, 1, 1, 1} it
		// goes 2, 1.5, 1.375 and on toward 4/3, so the capped sum is 16/3 and the largest entry
		// holds exactly 0.25. With fewer than four positive entries no such limit exists, and it
		// shrinks toward zero until the round limit stops it.
		for (int iteration = 0; iteration < 64; iteration++) {
			double sum = 0.0;
			for (double v : values)
				sum += Math.min(v, limit);
			double next = SOURCE_CAP * sum;
			if (Math.abs(next - limit) < 1e-12)
				break;
			limit = next;
		}
		double[] capped = new double[values.length];
		for (int i = 0; i < values.length; i++)
			capped[i] = Math.min(values[i], limit);
		return capped;
	}

	/**
	 * Per stat type, normalised entropy on a denominator of at least
	 * {@link #BREADTH_REFERENCE_KINDS} kinds, weighted by volume on a log scale.
	 */
	public static double breadth(RawData raw) {
		double weighted = 0.0;
		double weights = 0.0;
		for (String type : BREADTH_TYPES) {
			Map<String, Long> values = raw.stats().getOrDefault(type, Map.of());
			long total = 0;
			int kinds = 0;
			for (long v : values.values()) {
				if (v > 0) {
					total += v;
					kinds++;
				}
			}
			if (total == 0)
				continue;

			double entropy = 0.0;
			// A single kind has zero entropy. The denominator is at least ln 24, so two equal
			// kinds score ln 2 / ln 24, about 0.22, not 1.
			if (kinds > 1) {
				for (long v : values.values()) {
					if (v <= 0) continue;
					double p = (double) v / total;
					entropy -= p * Math.log(p);
				}
				entropy /= Math.log(Math.max(kinds, BREADTH_REFERENCE_KINDS));
			}
			// Types with more volume weigh more, on a log scale.
			double w = Math.log1p(total);
			weighted += w * Math.min(1.0, entropy);
			weights += w;
		}
		return weights == 0.0 ? 0.0 : weighted / weights;
	}

	private static double sideSum(List<Source> list, RawData raw, TagResolver tags) {
		double sum = 0.0;
		for (Source source : list)
			sum += contribution(source, evaluate(source, raw, tags));
		return sum;
	}

	private static double[] normalise(double[] values) {
		double total = 0.0;
		for (double v : values)
			total += v;
		if (total <= 0.0)
			return null;
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i] / total;
		return result;
	}
}
