/*
 * Opens the mirror of oneself with key M, then, with a second awakened player nearby, sends an
 * invitation that player accepts on its card; the asker's next screen shows the other's imprint.
 */
package dev.prirato.uniquesoul.consent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;

/** The mirror (key M) of oneself, and of another player once that player consents on its own client. */
class MirrorTest {
    @Test
    void mirrorOfSelfAndOfAConsentingPlayer() {
        String self = Play.as("Act3Mia", "tp 1000 64 40", "/uniquesoul awaken Act3Mia", "close", "key M", "screen", "close");
        assertTrue(self.contains("[screen] MirrorScreen") && self.contains("Imprint of Act3Mia"), self);
        Play.as("Act3Noa", "tp 1002 64 40", "/uniquesoul awaken Act3Noa", "close");
        assertTrue(Play.as("Act3Mia", "key M").contains("Invitation sent."));
        String card = Play.as("Act3Noa", "screen", "click accept");
        assertTrue(card.contains("Act3Mia asks to see your imprint"), card);
        String other = Play.as("Act3Mia", "screen");
        assertTrue(other.contains("Imprint of Act3Noa") && other.contains("Gold: Act3Mia"), other);
    }
}
