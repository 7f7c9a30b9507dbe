/*
 * Plays an alliance between two awakened players two blocks apart, switching the keyboard between
 * them with Play.as. Each accept or decline happens on the card screen the invited player sees,
 * and the final check reads Act3Bo's partners, since Bo is at the keyboard then.
 */
package dev.prirato.uniquesoul.consent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;

/** An alliance offered with key C, accepted on the other's card, listed and revoked; a second card declined. */
class ConsentTest {
    @Test
    void allianceAcceptedListedRevokedThenDeclined() {
        Play.as("Act3Ada", "tp 1100 64 40", "/uniquesoul awaken Act3Ada", "close");
        Play.as("Act3Bo", "tp 1102 64 40", "/uniquesoul awaken Act3Bo", "close");
        assertTrue(Play.as("Act3Ada", "key C").contains("Invitation sent."));
        String accept = Play.as("Act3Bo", "screen", "click accept");
        assertTrue(accept.contains("Act3Ada offers an alliance") && accept.contains("You and Act3Ada are now allies."), accept);
        String allies = Play.as("Act3Ada", "key U", "click allies", "screen", "click revoke", "close");
        assertTrue(allies.contains("[screen] AlliesScreen") && allies.contains("Act3Bo") && allies.contains("Alliance revoked."), allies);
        // A second invitation after the revoke, so there is a fresh card to decline.
        Play.as("Act3Ada", "key C");
        String decline = Play.as("Act3Bo", "screen", "click decline");
        assertTrue(decline.contains("[screen] ConsentCardScreen") && decline.contains("Act3Bo declined."), decline);
        // Play.game().player is Act3Bo here, the last player switched to.
        assertTrue(ConsentService.partners(Play.game().player.getUUID()).isEmpty());
    }
}
