/*
 * Grants deviation o08 by command, gathers its evidence from read records and carried items,
 * suppresses it with a stabilizer, then overcomes it at a sanctuary pedestal. The world command at
 * the end must list it as transformed and no longer suppressed.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;

/** The evidence of Inside Out gathered, the deviation suppressed with a stabilizer, then transformed at a pedestal. */
class EvidenceTest {
    @Test
    void evidenceSuppressAndTransform() {
        // Visiting the workshop, reading three records and carrying a stabilizer and 16 amethyst
        // shards through 200 ticks must yield both evidence lines.
        String out = Play.as("EvidP", "/uniquesoul deviation EvidP grant o08", "/uniquesoul world EvidP visit workshop",
                "give uniquesoul:keeper_record 3", "use", "use", "use", "give uniquesoul:stabilizer", "give amethyst_shard 16", "tick 200");
        assertTrue(out.contains("Evidence for Inside Out: records read: 3") && out.contains("Evidence for Inside Out: carried"), out);
        out = Play.run("use", "click Inside Out", "click suppress", "screen", "close"); // an innate deviation may come first
        assertTrue(out.contains("Inside Out is suppressed for 20 minutes.") && out.contains("Suppressed: 20 min left"), out);
        var at = Play.game().player.blockPosition();
        // The pedestal is placed in the player's x column at z 4 before the J menu opens; the
        // world command then lists suppressed and transformed deviations.
        out = Play.run("place uniquesoul:sanctuary_pedestal " + at.getX() + " 64 4", "key J", "click Inside Out", "click Overcome",
                "click Inside Out", "click Overcome", "/uniquesoul world EvidP");
        // After overcoming, o08 is in the transformed list and the suppressed list is empty.
        assertTrue(out.contains("Inside Out is overcome.") && out.contains("подавлены: [], преобразованы: [o08]"), out);
    }
}
