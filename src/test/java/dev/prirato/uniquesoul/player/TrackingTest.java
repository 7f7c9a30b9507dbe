package dev.prirato.uniquesoul.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.Play;
import org.junit.jupiter.api.Test;

/**
 * Play feeds moments, profile axes, trackers and snapshots.
 */
class TrackingTest {
    /** A kill, a stat, low health in lava, time deep below in the deep dark feed moments, profile and snapshots. */
    @Test
    void playBuildsTheProfile() {
        String attack = "attack\ntick 11\n".repeat(10);
        // The cow kill plus 99 makes 100 kills; hurt 18 in lava and leaving 5 ticks later is the
        // low-health escape; the 400 ticks spent below zero in the deep dark feed the biome
        // tracker.
        String out = Play.as("Tracker1", ("tp 1000.5 64 0.5\nspawn cow 1001 64 0\n" + attack + "stat mob_kills 99\n"
                + "biome deep_dark 1000 -30 0\nplace lava 1005 -30 5\ntp 1005.5 -30 5.5\nhurt 18\ntick 5\ntp 1000.5 -30 0.5\n"
                + "tick 400\n/uniquesoul moments Tracker1\n/uniquesoul profile Tracker1\nstat play_time 36000\ntick 100").split("\n"));
        for (String s : new String[] {"first_kill", "hundred_kills", "survive_low_health", "escape_lava",
                "kills 25", "damage taken 25", "time below zero 25"}) {
            assertTrue(out.contains(s), s + " in\n" + out);
        }
        SoulData data = SoulService.data(Play.game().player);
        assertTrue(data.trackers().get("time_in_biome:minecraft:deep_dark") > 0 && data.snapshots().size() == 1, out);
    }

    /** Low health in lava, then death there and a respawn: neither an escape nor surviving low health. */
    @Test
    void deathInLavaIsNoEscape() {
        // The first 18 damage leaves the player low in lava and the following 10 kill, so the low
        // health ends in death.
        String out = Play.as("Tracker2", "place lava 1105 -30 5", "tp 1105.5 -30 5.5", "hurt 18", "tick 20", "hurt 10",
                "respawn", "tick 400", "/uniquesoul moments Tracker2");
        assertTrue(out.contains("Tracker2 died") && !out.contains("escape_lava") && !out.contains("survive_low_health"), out);
    }
}
