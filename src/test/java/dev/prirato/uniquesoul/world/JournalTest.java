package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;

/** The journal on key Y with its tabs, and the artifact collection opened from it. */
class JournalTest {
    @Test
    void journalAndCollection() {
        String out = Play.as("JourP", "give uniquesoul:keeper_record", "use", "key Y", "screen", "click Keepers", "screen");
        assertTrue(out.contains("JournalScreen \"Journal\"") && out.contains("✓ Search") && out.contains("[Keepers]"), out);
        // After the single record the Mirror shows 1 / 4 and its Use button is inactive.
        out = Play.run("click Artifacts", "click Mirror", "screen", "close");
        assertTrue(out.contains("ArtifactsScreen") && out.contains("Records and sanctuary: 1 / 4")
                && out.contains("[Use] (inactive)"), out);
    }
}
