package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.Play;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Uses, situations and moments give mastery, play and moments give awareness; the skills screen sets the slots; load rises and decays. */
class GrowthTest {

    @Test
    void masteryAwarenessSlotsAndLoad() throws InterruptedException {
        String p = "Act2Growth";
        Play.as(p, "/uniquesoul awaken " + p, "close", "/uniquesoul form " + p + " set humanoid",
                "/uniquesoul forge " + p + " stasis projectile pure zone", "key R", "key V", "tick 600");
        int x = (int) Math.floor(Play.game().player.getX());
        // Three situations: no target, a foe in front, and the peaceful mode (a cow by the foe).
        Play.run("spawn zombie " + x + " 64 3", "spawn cow " + x + " 64 4", "key V", "key G", "key V", "key G", "tick 600");
        for (int i = 0; i < 28; i++) {
            if (i % 14 == 0) Thread.sleep(1100); // the server takes at most 20 requests a second
            Play.run("key V", "tick 600");
        }
        // 720000 ticks of play time is ten hours.
        String grown = Play.run("stat mob_kills 100", "tick 700", "stat play_time 720000", "stat damage_taken 10000",
                "stat enchant_item 30", "tick 700");
        assertTrue(grown.contains("Mastery: your soul grows.") && grown.contains("Awareness: your soul reaches its limit"), grown);
        // This takes the text after "finds", up to 12 characters and no period, so that it can be
        // clicked below.
        Matcher limit = Pattern.compile("finds ([^.]{1,12})").matcher(grown);
        assertTrue(limit.find(), grown);
        // An innate underside may hold slot 3: the ultimate goes there too.
        String slots = Play.run("key menu", "click Skills", "click Bond", "click Slot 2", "click " + limit.group(1), "click Slot 3",
                "click Confirm", "tick", "close", "close", "/uniquesoul growth " + p);
        assertTrue(slots.contains("Slots saved.") && slots.contains("Ячейки [primary, coop, ultimate]"), slots);
        String load = Play.run("key N", "/uniquesoul growth " + p, "tick 2600", "/uniquesoul growth " + p);
        // Right after N the load has two digits (10 to 99.99); after 2600 ticks (130 s) it has
        // decayed to 0.00.
        assertTrue(load.matches("(?s).*Нагрузка [1-9][0-9]\\.\\d\\d.*Нагрузка 0\\.00.*"), load);
    }
}
