package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.Play;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Axes grow, talents are offered and chosen on the TUO screen, the active one is used with H, a passive one acts. */
class TalentTest {

    @Test
    void offeredChosenUsedAndPassiveInEffect() {
        String p = "Act2Talent";
        // These stats grow the Path axis; the 620 ticks cover an evaluation before J opens the
        // offers.
        String offers = Play.as(p, "stat walk_one_cm 10000000", "stat aviate_one_cm 10000000", "stat swim_one_cm 2000000",
                "stat climb_one_cm 100000", "stat damage_taken 10000", "stat damage_blocked_by_shield 3000",
                "stat damage_absorbed 3000", "/uniquesoul awaken " + p, "close", "tick 620", "key J", "screen");
        assertTrue(offers.contains("Your Path has grown") && offers.contains("[Soft Landing]")
                && offers.contains("[Calm Breath]"), offers);
        String chosen = Play.run("click Soft Landing", "tick", "click Calm Breath", "tick", "close");
        assertTrue(chosen.contains("Talent learned: Soft Landing") && chosen.contains("Talent learned: Calm Breath"), chosen);
        // The second H comes at once and is refused by the cooldown.
        assertTrue(Play.run("key H", "key H").matches("(?s).*Talent used\\..*Not ready yet\\..*"));
        // Soft Landing cools down 400 ticks; Calm Breath takes 4 ticks off every calm second, so it is back after 360.
        assertTrue(Play.run("tick 360", "key H").contains("Talent used."));
    }
}
