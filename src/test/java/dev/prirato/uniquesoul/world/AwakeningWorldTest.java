/*
 * Drives the mod's awakening paths through the Play test harness: each test starts a named player
 * with Play.as, feeds text commands through Play.run, and checks both the returned output text and
 * the player's soul data read through SoulService. The tests place their blocks at separate x
 * positions (2000, 3000, 4000, 5000), each with its own player names. The pedestal helper builds a
 * full three-socket sanctuary that the trial test then uses. The recipe test rewrites the common
 * config file and restores it in a finally block, so later tests see the config as it was.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class AwakeningWorldTest {
    /**
     * Read afresh on each call, so it follows the game's current player instead of keeping one.
     */
    private static ServerPlayer me() {
        return Play.game().player;
    }

    /**
     * Registry key in namespace:path form, as the give command takes it.
     */
    private static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /**
     * Fails on the first missing part; the message names that part and prints the whole output, so
     * the log shows what was said instead.
     */
    private static void has(String out, String... parts) {
        for (String s : parts) assertTrue(out.contains(s), s + " in\n" + out);
    }

    /** Three sockets around x z restored with the player's own material; the pedestal in the middle. */
    private static String pedestal(int x, int z) {
        // The .5 puts the player at the block centre; the pedestal goes at y 64 in the same
        // column.
        Play.run("tp " + x + ".5 64 " + z + ".5", "close", "place uniquesoul:sanctuary_pedestal " + x + " 64 " + z);
        // Three of the item the player's first socket asks for; socketMaterial is asked for index
        // 0 only, so the helper hands the same item to all three sockets.
        String out = Play.run("give " + id(WorldService.socketMaterial(me(), 0)) + " 3");
        for (int dx : new int[] {-3, 0, 3}) {
            // Sockets sit in a row at z + 3, at x - 3, x and x + 3; for pedestal(5000, 0) that is
            // 4997, 5000 and 5003 on z 3. Each is placed and then used while the material is held,
            // and every reply is appended.
            out += Play.run("place uniquesoul:pattern_socket " + (x + dx) + " 64 " + (z + 3), "useon " + (x + dx) + " 64 " + (z + 3));
        }
        // The text holds the give reply and every socket message, so a caller can look for "Socket
        // restored: 3 / 3".
        return out;
    }

    /** A moment signs the soul at the next evaluation; a structure found starts the search. */
    @Test
    void stagesSignThenSearch() {
        // A hundred mob kills supply the moment; 700 ticks leave room for the evaluation that
        // turns it into the sign stage.
        String out = Play.as("Stage2", "close", "tp 2000.5 64 0.5", "stat mob_kills 100", "tick 700");
        has(out, "A sign: your soul stirs.");
        assertEquals(SoulData.Stage.SIGN, SoulService.data(me()).stage());
        // The court is placed at the player's own spot, and 40 ticks let the mod notice the player
        // there.
        out = Play.run("structure court 2000 64 0", "tick 40");
        has(out, "You found the Seekers' Court.", "The search begins");
        assertEquals(SoulData.Stage.SEARCH, SoulService.data(me()).stage());
    }

    /** In survival the shard awakens at once and is used up; in creative it asks first and is kept. */
    @Test
    void shardAwakens() {
        // Two shards are given: the first use awakens and consumes one, the screen line shows the
        // reveal, and the second use only answers that the soul is already awake.
        String out = Play.as("Shard3", "close", "tp 3000.5 64 0.5", "give uniquesoul:awakening_shard 2", "use", "screen", "use");
        has(out, "RevealScreen", "Your soul is already awake.");
        // Two given minus the one used leaves 1, which also shows the second use consumed nothing.
        assertEquals(1, me().getMainHandItem().getCount());
        // A fresh player and position, so the creative path starts unawakened.
        out = Play.as("Shard3c", "close", "tp 3100.5 64 0.5", "gamemode creative", "give uniquesoul:awakening_shard", "use", "screen");
        has(out, "AwakeningConfirmScreen", "[Awaken]");
        out = Play.run("click Awaken", "screen", "close");
        has(out, "RevealScreen", "First ability");
        // One shard was given and one is still held, so the creative awakening kept it.
        assertTrue(SoulService.data(me()).isAwakened() && me().getMainHandItem().getCount() == 1);
    }

    /** The three structures are found; resonance object, sockets, record, schematic and stabilizer act. */
    @Test
    void searchBlocksAndItems() {
        // Selects hotbar slot 0 before any items arrive.
        String out = Play.as("Search4", "close", "select 0");
        for (String s : new String[] {"hall", "court", "workshop"}) {
            // Each structure sits at z = name length × 100: hall at 400, court at 500, workshop at
            // 800; the player is moved into each and 40 ticks pass.
            out += Play.run("structure " + s + " 4000 64 " + s.length() * 100, "tp 4000.5 64 " + s.length() * 100 + ".5", "tick 40");
        }
        has(out, "You found the Keepers' Hall.", "You found the Seekers' Court.", "You found the Masters' Workshop.");
        // The item the player's first socket asks for.
        Item right = WorldService.socketMaterial(me(), 0);
        // The next entry in the pattern list, wrapping with % 6: if right is at index 5, wrong is
        // index 0.
        Item wrong = WorldService.PATTERN_MATERIALS.get((WorldService.PATTERN_MATERIALS.indexOf(right) + 1) % 6);
        // The resonance object is used twice, the socket is tried with the wrong item and refuses
        // it, then the right item restores it once and a second use finds it already restored; one
        // of two records is read, the schematic studied and the stabilizer used, which opens the
        // overcome screen.
        out = Play.run("place uniquesoul:resonance_object 4001 64 500", "useon 4001 64 500", "useon 4001 64 500",
                "place uniquesoul:pattern_socket 4002 64 500", "give " + id(wrong), "useon 4002 64 500",
                "give " + id(right), "select 2", "useon 4002 64 500", "useon 4002 64 500", // the shard went to 1
                "select 3", "give uniquesoul:keeper_record 2", "use", "select 4", "give uniquesoul:vessel_schematic", "use",
                "select 5", "give uniquesoul:stabilizer", "use", "screen", "close");
        has(out, "The resonance whispers", "This socket asks for", "Socket restored: 1 / 3", "already restored",
                "\"A soul is not given.", "You understand the vessel schematic.", "OvercomeScreen");
        // World progress kept in the player's soul data.
        var w = SoulService.data(me()).world();
        // All six must be 1: one explored entry, one socket, one record read, the refused wrong
        // item still held, one resonance shard, and the schematic still in the inventory after
        // being studied.
        assertEquals(List.of(1, 1, 1, 1, 1, 1), List.of(w.explored.size(), w.sockets.size(), w.records,
                me().getInventory().countItem(wrong), me().getInventory().countItem(
                        ModRegistries.RESONANCE_SHARD.get()),
                me().getInventory().countItem(ModRegistries.VESSEL_SCHEMATIC.get())));
        // Three visited entries, one for each structure found above.
        assertTrue(w.schematic && w.visited.size() == 3);
    }

    /** The pedestal's trial (three sockets) and the small sanctuary's (after a time-out) end in awakening. */
    @Test
    void sanctuaryTrialAwakens() {
        // Sets play time and kill stats before any trial; the Play.as output is not checked here.
        Play.as("Trial5", "stat play_time 3600000", "stat mob_kills 500");
        // After the sockets the pedestal is used and its trial begun; a cow spawned beside the
        // player is attacked after 11 ticks, which meets the strike-a-foe trial.
        String out = pedestal(5000, 0) + Play.run("useon 5000 64 0", "click Begin", "close", "spawn cow 5001 64 1", "tick 11", "attack", "screen", "close");
        has(out, "Socket restored: 3 / 3", "Trial: strike a foe", "RevealScreen");
        assertTrue(SoulService.data(me()).isAwakened());
        // A second player uses a small sanctuary, then 2440 ticks pass without a strike, so its
        // trial runs out.
        out = Play.as("Trial5s", "close", "tp 5100.5 64 0.5", "stat play_time 3600000", "stat mob_kills 500",
                "place uniquesoul:small_sanctuary 5100 64 2", "useon 5100 64 2", "screen", "click Begin", "close", "tick 2440");
        has(out, "Small sanctuary", "Trial: strike a foe", "The trial ended without an answer.");
        // The same sanctuary can be used again after the time-out, and this time the strike ends
        // in awakening.
        out = Play.run("useon 5100 64 2", "click Begin", "close", "spawn cow 5101 64 1", "tick 11", "attack", "screen", "close");
        has(out, "RevealScreen");
        assertTrue(SoulService.data(me()).isAwakened());
    }

    /** The shard's recipe loads only while the common config enables it; the Small Sanctuary is always crafted. */
    @Test
    void shardRecipeFollowsItsConfig() throws Exception {
        // The first shard craft finds no recipe because the config does not enable it yet; the
        // stone bricks cover one Small Sanctuary, so the second craft reports them missing.
        String out = Play.as("Craft3", "give amethyst_shard 8", "give ender_eye", "give stone_bricks 4", "craft awakening_shard",
                "craft small_sanctuary", "craft small_sanctuary");
        has(out, "no recipe uniquesoul:awakening_shard", "crafted 1 Small Sanctuary", "missing 4 Stone Bricks");
        Path file = FMLPaths.CONFIGDIR.get().resolve("uniquesoul-common.toml");
        // null records that no config file existed, so the finally block deletes the file instead
        // of rewriting it.
        String old = Files.exists(file) ? Files.readString(file) : null;
        try {
            Files.createDirectories(file.getParent());
            // Replaces the whole file with this single key.
            Files.writeString(file, "awakening_item_recipe = true\n");
            // Reloads the common config from the file just written; the /reload that follows
            // reloads data so the recipe can load.
            Play.game().container.loadConfigs(ModConfig.Type.COMMON);
            out = Play.run("/reload", "craft awakening_shard", "craft awakening_shard");
        } finally {
            // Puts the file back as it was, then reloads config and data again so later tests do
            // not find the recipe enabled.
            if (old == null) Files.delete(file);
            else Files.writeString(file, old);
            Play.game().container.loadConfigs(ModConfig.Type.COMMON);
            Play.run("/reload");
        }
        // One shard is crafted; the second attempt lacks amethyst shards.
        has(out, "crafted 1 Awakening Shard", "missing 4 Amethyst Shard");
    }

    /** The creative inventory (creative mode only) shows the mod's items in the vanilla tabs, each with its name. */
    @Test
    void creativeTabsHoldTheModsItems() {
        // The tabs command is refused outside creative mode.
        has(Play.as("Tabs23", "tabs"), "opens only in creative mode");
        String out = Play.run("gamemode creative", "tabs");
        // Each tab line lists the mod's items by display name, in order, after the tab id.
        has(out, "[tab] ingredients: Resonance Shard, Synthetic Core\n", "[tab] functional_blocks: Small Sanctuary, Synthesis Vessel, "
                + "Sanctuary Pedestal, Pattern Socket, Resonance Object, Signal Stone, Artifact Place\n", "[tab] tools_and_utilities: Awakening Shard, ");
        // The tools tab line holds ten comma-separated names; the whole output is the failure
        // message.
        assertEquals(10, out.lines().filter(l -> l.startsWith("[tab] tools")).findFirst().orElseThrow().split(", ").length, out);
        // No namespaced id shows up, so every listed item has a display name.
        assertFalse(out.contains("uniquesoul"), out);
    }
}
