package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.Play;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A humanoid soul that plays as a wanderer and mystic is offered the formless form; previewed, accepted, declined, refused. */
class FormReawakeningTest {

    /** Awakens the player as a humanoid after path and mystery play, then plays the given hours. */
    private static String start(String p, int hours) {
        // These stats feed the path and mystery play that the offer depends on.
        Play.as(p, "stat enchant_item 100", "stat interact_with_brewingstand 100", "stat interact_with_beacon 100",
                "stat open_enderchest 100", "stat walk_one_cm 10000000", "stat aviate_one_cm 10000000", "stat swim_one_cm 2000000",
                "/uniquesoul awaken " + p, "close", "/uniquesoul form " + p + " set humanoid");
        return play(hours);
    }

    /** Hours of play, an evaluation (600 ticks) after each. */
    private static String play(int hours) {
        StringBuilder out = new StringBuilder();
        // 72000 ticks is one hour at 20 ticks a second.
        for (int i = 0; i < hours; i++) out.append(Play.run("stat play_time 72000", "tick 600"));
        return out.toString();
    }

    private static final String OFFER = "Your soul leans toward a new form: Formless";

    @Test
    void offeredPreviewedAcceptedDeclinedAndRefused() {
        assertTrue(start("Act2FormA", 22).contains(OFFER));
        String preview = Play.run("key menu", "click New form", "screen");
        assertTrue(preview.contains("Humanoid") && preview.contains("Formless") && preview.contains("What changes"), preview);
        String accepted = Play.run("click Accept", "tick", "close", "/uniquesoul soul Act2FormA");
        assertTrue(accepted.contains("Your soul takes a new form: Formless") && accepted.contains("Форма formless"), accepted);

        assertTrue(start("Act2FormB", 22).contains(OFFER));
        assertTrue(Play.run("key menu", "click New form", "click Later", "tick", "close").contains("The offer is set aside."));
        // 32 hours is more than the 30 h pause, so the offer must come back.
        assertTrue(play(32).contains(OFFER)); // asked again after the 30 h pause
        Play.run("key menu", "click New form", "click Never ask", "tick", "close");
        // After "Never ask", even 40 hours bring no offer.
        assertFalse(play(40).contains(OFFER));
    }
}
