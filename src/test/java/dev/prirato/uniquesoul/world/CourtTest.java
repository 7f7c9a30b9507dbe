/*
 * Checks the court's four signal stones: a skipped stone breaks the sequence, the stones in index
 * order open the court and reveal the personal condition, and the bell is tuned only by the
 * reverse order 3, 2, 1, 0, after which an artifact place of kind bell grants the Unspoken Bell.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;

/** The court's signal stones out of order and in order, then the bell tuned on the same stones. */
class CourtTest {
    @Test
    void stonesOpenTheCourtThenTuneTheBell() {
        Play.as("CourtP", "place uniquesoul:signal_stone[index=0] 40 64 40", "place uniquesoul:signal_stone[index=1] 41 64 40",
                "place uniquesoul:signal_stone[index=2] 42 64 40", "place uniquesoul:signal_stone[index=3] 43 64 40");
        // Stone 0 then stone 2 skips stone 1.
        String wrong = Play.run("useon 40 64 40", "useon 42 64 40");
        assertTrue(wrong.contains("The sequence breaks"), wrong);
        String court = Play.run("useon 40 64 40", "useon 41 64 40", "useon 42 64 40", "useon 43 64 40");
        assertTrue(court.contains("The court's stones answer") && court.contains("Your personal condition:"), court);
        // Starting at 3 and jumping to 0 is refused.
        String bell = Play.run("useon 43 64 40", "useon 40 64 40");
        assertTrue(bell.contains("The bell stays silent"), bell);
        // Stones 3, 2, 1, 0 tune the bell; the artifact place next to the row then pays out.
        bell = Play.run("useon 43 64 40", "useon 42 64 40", "useon 41 64 40", "useon 40 64 40",
                "place uniquesoul:artifact_place[kind=bell] 44 64 40", "useon 44 64 40");
        assertTrue(bell.contains("The bell is tuned") && bell.contains("Artifact earned: Unspoken Bell"), bell);
    }
}
