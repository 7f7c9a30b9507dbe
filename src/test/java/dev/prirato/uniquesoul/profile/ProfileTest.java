/*
 * Builds soul_sources JSON in memory and runs it through SourceParser and ProfileCalculator. The
 * tests check that the axis with more counted stats leads, and that an unknown axis name is
 * rejected with the file key in the exception.
 */
package dev.prirato.uniquesoul.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.prirato.uniquesoul.data.SourceParser;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProfileTest {

	/** One soul_sources file: the axis counts every id of one stat type. */
	private static Map<String, JsonElement> axisFile(String axis, String stat) {
		// The map key is the resource path, and that path is what a DataException reports back.
		// The single source counts every id ("*") of the stat, with unit 10.
		return Map.of("uniquesoul:soul_sources/" + axis + ".json", JsonParser.parseString(
				"{\"axis\": \"" + axis + "\", \"sources\": [{\"stat\": \"minecraft:" + stat
						+ "\", \"ids\": [\"*\"], \"unit\": 10}]}"));
	}

	@Test
	void profileLeadsOnTheAxisTheDataFavours() {
		Map<String, JsonElement> files = new HashMap<>(axisFile("onslaught", "killed"));
		files.putAll(axisFile("creation", "crafted"));
		// 900 zombie kills against 4 crafted planks, with no other stats; the last argument is 100
		// × 72000.
		RawData raw = new RawData(Map.of("killed", Map.of("minecraft:zombie", 900L),
				"crafted", Map.of("minecraft:oak_planks", 4L)), Map.of(), Set.of(), Map.of(), 100 * 72000L);
		// No tag resolution is used, and the core bias comes from a fixed seed, so the result
		// repeats.
		Profile profile = ProfileCalculator.compute(raw, SourceParser.parse(files, Map.of()),
				TagResolver.NONE, CoreBias.fromSeed(1));
		assertEquals(Axis.ONSLAUGHT, profile.leadingAxis());
	}

	@Test
	void malformedContentFileIsRefused() {
		// "nonsense" is not an axis, so parsing must fail and name the offending file.
		SourceParser.DataException e = assertThrows(SourceParser.DataException.class,
				() -> SourceParser.parse(axisFile("nonsense", "killed"), Map.of()));
		assertEquals("uniquesoul:soul_sources/nonsense.json", e.file());
	}
}
