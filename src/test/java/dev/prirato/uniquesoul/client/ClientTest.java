/*
 * Plays client-side flows at the keyboard and checks the text the game prints for screens, the
 * action bar, the HUD and rendered frames. Each test goes through play, which switches to its own
 * player and closes any open screen before its lines run, then matches the combined output with
 * contains or regexes.
 */
package dev.prirato.uniquesoul.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.model.ModelGenerator;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The client side, played at the start's keyboard. */
class ClientTest {
    /** Puts the player at the keyboard with no screen left open by another test. */
    private static String play(String player, String... lines) {
        // Called with no lines so the screen can be cleared before any of the test's own lines
        // run.
        Play.as(player);
        // A screen left open by an earlier test would take this test's clicks and keys.
        Play.game().mc.setScreen(null);
        return Play.run(lines);
    }

    @Test
    void revealOpensFromThePayloadAndRenameActs() {
        String out = play("ClientScr", "/uniquesoul awaken ClientScr", "screen", "click choose a name", "type Q",
                "click save", "key menu", "screen");
        assertTrue(out.contains("[screen] RevealScreen") && out.contains("First ability:"), out);
        assertTrue(out.contains("[actionbar] Name saved."), out);
        // The regex needs the SoulScreen heading followed by an indented line that starts with a
        // non-space and ends in Q, the typed name.
        assertTrue(out.matches("(?s).*\\[screen] SoulScreen \"Soul\"\\n  \\S[^\\n]*Q\\n.*"), out);
    }

    @Test
    void hudShowsCooldownAndMode() {
        String out = play("ClientHud", "/uniquesoul awaken ClientHud", "close", "/uniquesoul form ClientHud set humanoid",
                "/uniquesoul forge ClientHud stasis space pure delay", "key summon", "key V", "hud", "key G", "hud");
        // A HUD block whose first line is all digits, the cooldown after V, and whose second is
        // Combat.
        assertTrue(out.matches("(?s).*\\[hud]\\n  \\d+\\n  Combat\\n.*"), out);
        assertTrue(out.contains("[actionbar] Peaceful mode") && out.matches("(?s).*\\[hud]\\n  Peaceful\\n.*"), out);
    }

    @Test
    void keysOpenTheSoulScreenAndSendAbilityUse() {
        // No awaken here, so the menu opens with the not-awakened text and V is refused; J then
        // opens TuoScreen.
        String out = play("ClientKey", "key menu", "screen", "close", "key V", "key J", "screen");
        assertTrue(out.contains("[screen] SoulScreen") && out.contains("Your soul has not awakened yet."), out);
        assertTrue(out.contains("[actionbar] Your soul has not awakened."), out);
        assertTrue(out.contains("[screen] TuoScreen"), out);
    }

    @Test
    void embodimentOnScreenIsDrawnFromItsLookPlan() {
        // humanoid 0 gives a single body, so the size check below holds.
        String out = play("ClientRnd", "/uniquesoul awaken ClientRnd", "close", "/uniquesoul form ClientRnd set humanoid 0", "key summon", "hud"); // one body, no swarm
        var p = Play.game().player;
        // Keeps only embodiments within 16 blocks whose owner id equals this player's id.
        List<EmbodimentEntity> mine = p.level().getEntitiesOfClass(EmbodimentEntity.class, p.getBoundingBox().inflate(16),
                e -> e.ownerId().filter(p.getUUID()::equals).isPresent());
        assertEquals(1, mine.size());
        EmbodimentEntity e = mine.get(0);
        int quads = ModelGenerator.plan(e.look(), ModelGenerator.View.WORLD).count;
        // Each quad of the world-view plan is four vertices, so a 10-quad plan must print 40
        // vertices on the frame line for this embodiment's name.
        assertTrue(quads > 0 && out.contains("[frame] uniquesoul:embodiment " + e.getName().getString() + ": " + quads * 4 + " vertices"), out);
    }
}
