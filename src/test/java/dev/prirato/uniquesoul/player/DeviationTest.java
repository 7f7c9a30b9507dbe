package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.Play;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Heavy blows bring Open Wound (o04); its cost acts, K toggles a gift, its underside is cast from slot 3. */
class DeviationTest {

    @Test
    void acquiredCostGiftAndUnderside() {
        String p = "Act2Deviant";
        Play.as(p, "tp 6000.5 64 0.5", "/uniquesoul awaken " + p, "close", "/uniquesoul form " + p + " set humanoid");
        // A burst is 20 damage within 5 s survived; from the fourth on, each one may bend the soul (10%).
        String out = "";
        // Bending is a 10% chance per burst, so up to 120 rounds are run, stopping as soon as it
        // happens.
        for (int i = 0; i < 120 && !out.contains("Your soul bends: Open Wound"); i++) {
            // 19 and then 1 damage, 80 ticks (4 s) apart, make a 20-damage burst within 5 s; the
            // lethal hit and respawn restore health for the next round.
            out += Play.run("hurt 19", "tick 80", "hurt 1", "hurt 100", "respawn", "tp 6000.5 64 0.5", "tick 520"); // away from the others at the spawn
        }
        assertTrue(out.contains("You stand at the brink of Open Wound") && out.contains("You take up to 25% more damage."), out);
        float health = Play.game().player.getHealth();
        Play.run("hurt 4");
        // 4 × 1.25 = 5, the full 25% extra.
        assertEquals(5.0f, health - Play.game().player.getHealth(), 1e-4);
        assertTrue(Play.run("key K").contains("Gift turned off."));
        // An innate underside may hold slot 3: Open Wound's goes there (the confirm stays inactive if it is already).
        String slots = Play.run("key menu", "click Skills", "click All the Pain", "click Slot 3", "click Confirm", "tick",
                "close", "close", "key R", "key N", "/uniquesoul growth " + p);
        // The growth report shows o04's underside in slot 3, with load at 60.00 after the keys.
        assertTrue(slots.contains("underside:o04] · Нагрузка 60.00"), slots);
    }
}
