/*
 * Tests the personal condition path: signal stones reveal a condition, the player starts it from
 * the U menu, uses six kinds of mechanism block and confirms it, ending awakened. A second test
 * writes a rise-from-depth condition straight into the world data and checks that one climb counts
 * only once.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.WorldData;

/** A mechanism player's condition, revealed at the court, progressed on six mechanisms and confirmed. */
class ConditionTest {
    /**
     * Play time and two mechanism stats are raised before the four signal stones are used in index
     * order, which reveals the condition.
     */
    @Test
    void conditionEndsInAwakening() {
        String out = Play.as("CondP", "stat play_time 7200000", "stat tune_noteblock 2000", "stat minecart_one_cm 500000",
                "place uniquesoul:signal_stone[index=0] 50 64 50", "place uniquesoul:signal_stone[index=1] 51 64 50",
                "place uniquesoul:signal_stone[index=2] 52 64 50", "place uniquesoul:signal_stone[index=3] 53 64 50",
                "useon 50 64 50", "useon 51 64 50", "useon 52 64 50", "useon 53 64 50");
        assertTrue(out.contains("Your personal condition: Use 6 different kinds of mechanisms"), out);
        Play.run("key U", "click paths", "click start", "close", "hurt 1");
        String[] blocks = {"lever", "stone_button", "repeater", "comparator", "note_block", "daylight_detector"};
        // Lever, button, repeater, comparator, note block and daylight detector go at x 50 to 55
        // on z 51, each used once; only the last output is kept, and it must hold the fulfilment
        // message.
        for (int i = 0; i < blocks.length; i++) out = Play.run("place " + blocks[i] + " " + (50 + i) + " 64 51", "useon " + (50 + i) + " 64 51");
        assertTrue(out.contains("Your condition is fulfilled"), out);
        out = Play.run("key U", "click paths", "screen");
        // Right after fulfilment Confirm is still inactive.
        assertTrue(out.contains("[Confirm] (inactive)"), out);
        // 200 ticks pass and the journal is opened before Confirm is clicked; the world command
        // then reports the awakened stage and both paths, court and condition.
        out = Play.run("tick 200", "click journal", "close", "click confirm", "screen", "/uniquesoul world CondP");
        assertTrue(out.contains("RevealScreen") && out.contains("этап AWAKENED") && out.contains("пути: [court, condition]"), out);
    }

    /** With two rises asked, one climb out of the depths counts once, however long the player then stays under the sky. */
    @Test
    void eachRiseNeedsItsDescent() {
        Play.as("RiseP");
        WorldData w = SoulService.data(Play.game().player).world();
        // Objective RISE_FROM_DEPTH with two rises asked; the condition is saved into the world
        // data and marked active by hand, skipping the reveal.
        w.condition = ConditionTracker.save(new PersonalConditions.Condition("depths_rise_from_depth",
                PersonalConditions.Objective.RISE_FROM_DEPTH, 2, 0, null, false));
        w.conditionActive = true;
        // The stone at y -20 covers the player at -30 for 80 ticks; at -10 the player is above it,
        // and the 200 further ticks must not count a second rise.
        Play.run("place stone 2100 -20 0", "tp 2100.5 -30 0.5", "tick 80", "tp 2100.5 -10 0.5", "tick 200");
        // One rise recorded and the condition not done, since two were asked.
        assertTrue(w.progress == 1 && !w.conditionDone, "progress " + w.progress);
    }
}
