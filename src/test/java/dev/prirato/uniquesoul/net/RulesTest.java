/*
 * Each test calls static rules directly and compares the results against fixed numbers, so any
 * change to a threshold, formula or stream shows up as an exact mismatch.
 */
package dev.prirato.uniquesoul.net;

import java.util.List;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.tuo.LoadMath;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The pure rules the jobs rest on: load and overstrain, palette and name checks, the seeded streams, element ids. */
class RulesTest {

    @Test
    void loadOverstrainWindowDecayAndCost() {
        // 60 + 40 = 100 passes without a fracture and fails with one.
        assertTrue(LoadMath.canUse(60, 40, false));
        assertFalse(LoadMath.canUse(60, 40, true), "a fracture lowers the ceiling");
        // The overstrain cases: 69 + 40 is below the start at 70; 70 + 30 = 100 fits a plain cast;
        // 70 + 60 = 130 is allowed; 70 + 61 = 131 is refused.
        assertFalse(LoadMath.canOverstrain(69, 40, false), "overstrain starts at 70");
        assertFalse(LoadMath.canOverstrain(70, 30, false), "what fits is a plain cast");
        assertTrue(LoadMath.canOverstrain(70, 60, false));
        assertFalse(LoadMath.canOverstrain(70, 61, false), "never above 130");
        // At 200 nothing is lost. At 300 the value drops by 5, from 50 to 45. At 10 000 a value of
        // 5 ends at 0 rather than going negative.
        assertEquals(50, LoadMath.decay(50, 0, 200, 200, 1), 1e-9, "no decay before the delay");
        assertEquals(45, LoadMath.decay(50, 0, 300, 300, 1), 1e-9, "then one per second");
        assertEquals(0, LoadMath.decay(5, 0, 10_000, 10_000, 1), 1e-9);
        // Fixed costs: arguments 100 and 100 give 40, and 300 and 100 give 70.
        assertEquals(40, LoadMath.cost(100, 100));
        assertEquals(70, LoadMath.cost(300, 100));
    }

    @Test
    void paletteAndNameChecks() {
        // -1 in all three places means that no palette was chosen, which is no error.
        assertNull(SoulRules.checkPalette(-1, -1, -1), "no chosen palette");
        assertNull(SoulRules.checkPalette(0xF3EBC7, 0x5B2F87, 0x35CFCC));
        assertEquals("palette_unknown", SoulRules.checkPalette(0x123456, 0x5B2F87, 0x35CFCC));
        // The first two colours are the same as in the accepted case, so only the third colour
        // makes this one fail the cost check.
        assertEquals("palette_cost", SoulRules.checkPalette(0xF3EBC7, 0x5B2F87, 0xE8789A));
        assertEquals("name_empty", SoulRules.checkName("   ", List.of()));
        assertEquals("name_long", SoulRules.checkName("x".repeat(SoulRules.NAME_MAX + 1), List.of()));
        assertEquals("name_chars", SoulRules.checkName("a§b", List.of()));
        // Surrounding spaces don't stop a match with a suggested name.
        assertNull(SoulRules.checkName(" Quiet Shell ", List.of("Quiet Shell")), "a suggested name is always allowed");
    }

    @Test
    void seededStreamsAndElementIds() {
        SoulRandom a = SoulRandom.stream(42, "generation#1/form"), b = SoulRandom.stream(42, "generation#1/form");
        for (int i = 0; i < 5; i++) assertEquals(a.nextLong(), b.nextLong(), "the same seed and salt give the same stream");
        // Salts that differ only in their last character must give different first values.
        assertNotEquals(SoulRandom.stream(42, "generation#1/form/1").nextLong(), SoulRandom.stream(42, "generation#1/form/2").nextLong());
        SoulRandom r = SoulRandom.stream(7, "weights");
        // Index 1 has weight 0 and must not come up in any of the 200 draws.
        for (int i = 0; i < 200; i++) assertNotEquals(1, r.weightedIndex(new double[] {1, 0, 3}), "a zero weight is never drawn");
        // When every weight is zero the result is index 0.
        assertEquals(0, r.weightedIndex(new double[] {0, 0}));
        assertThrows(IllegalArgumentException.class, () -> r.nextInt(0));
        assertEquals(Element.SPROUT, Element.byId("sprout"));
        // "pure" is accepted as a forge argument elsewhere, but it is not an element id.
        assertThrows(IllegalArgumentException.class, () -> Element.byId("pure"), "pure is no element");
    }
}
