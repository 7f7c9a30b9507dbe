/*
 * Checks the mod as the game loaded it: registries, network channel, creative tab, configs and
 * game rule, then data reload and the server config file. The reload test swaps System.err and
 * writes a broken data file, restoring both in a finally block. The config test writes its own
 * server TOML, reloads configs, then restores or deletes the file and reloads again so other tests
 * see the former settings.
 */
package dev.prirato.uniquesoul.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.net.Payloads;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** The mod as the loader builds it, and its data and configs as the game reads them. */
class LoadTest {

    /**
     * Every id checked here is in the uniquesoul namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("uniquesoul", path);
    }

    @Test
    void modLoadRegistersEverything() {
        String out = Play.as("CmdLoader", "give uniquesoul:awakening_shard", "place uniquesoul:synthesis_vessel 60 64 60",
                "spawn uniquesoul:embodiment 61 64 61", "/uniquesoul core CmdLoader");
        assertTrue(out.contains("gave 1 Awakening Shard") && out.contains("placed uniquesoul:synthesis_vessel"), out);
        assertTrue(out.contains("spawned uniquesoul:embodiment") && out.contains("Ядро CmdLoader"), out);
        assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(id("soul")) && BuiltInRegistries.ARMOR_MATERIAL.containsKey(id("soul")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("soul_item"))
                && BuiltInRegistries.STRUCTURE_PLACEMENT.containsKey(id("rarity_spread")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("soul_data")) && NetworkRegistry.hasChannel(Payloads.MirrorData.TYPE.id()));
        assertTrue(Play.game().creativeTabs.get(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream()
                .anyMatch(s -> s.is(ModRegistries.SYNTHESIS_VESSEL_ITEM.get())));
        assertTrue(SoulConfig.COMMON_SPEC.isLoaded() && SoulConfig.CLIENT_SPEC.isLoaded());
        // trueTimestop starts as true; AbilityTest turns it off and sets it back.
        assertEquals("true", Play.game().server.overworld().getGameRules().getRule("trueTimestop").serialize());
    }

    @Test
    void dataReloadKeepsThePreviousSetOnAMalformedFile() throws Exception {
        // Called only so the game has started and read its data before the snapshot.
        Play.game(); // the start loads the data
        SoulContent.Loaded before = SoulContent.get();
        assertTrue(before.conditions().size() == 8 && before.evidence().size() == 13 && before.materials().size() == 11);
        assertTrue(before.sources().moments().size() > 0 && before.details().size() > 0);
        // A datapack inside the world folder, read on the /reload below.
        Path bad = FMLPaths.GAMEDIR.get().resolve("world/datapacks/test/data/uniquesoul/soul_moments/zz_malformed.json");
        Files.createDirectories(bad.getParent());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // A truncated JSON array that cannot be parsed.
            Files.writeString(bad, "{\"moments\": [");
            // The error log is captured only while the reload runs; finally restores it and
            // deletes the file even if the reload throws.
            System.setErr(new PrintStream(log, true));
            Play.as("CmdReloader", "/reload");
        } finally {
            System.setErr(err);
            Files.delete(bad);
        }
        // A failed reload must keep the very same loaded object rather than a partial one.
        assertSame(before, SoulContent.get());
        assertTrue(log.toString().contains("zz_malformed.json is invalid"), log.toString());
        // With the bad file gone, a reload builds a new object holding the same number of moments.
        Play.run("/reload");
        assertNotSame(before, SoulContent.get());
        assertEquals(before.sources().moments().size(), SoulContent.get().sources().moments().size());
    }

    @Test
    void serverConfigFileIsRead() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("uniquesoul-server.toml");
        // Keeps the existing file text, or null if there is no file, so finally can restore or
        // delete it.
        String old = Files.exists(file) ? Files.readString(file) : null;
        Files.createDirectories(file.getParent());
        // Only mastery_uses is set; every other key is left out.
        Files.writeString(file, "[growth]\nmastery_uses = 7\n");
        String out;
        try {
            Play.game().container.loadConfigs(ModConfig.Type.SERVER);
            out = Play.as("CmdConfigured", "/uniquesoul growth CmdConfigured");
        } finally {
            // A deleted file is written again with defaults by the load that follows, which the
            // last assertion reads.
            if (old == null) Files.delete(file);
            else Files.writeString(file, old);
            Play.game().container.loadConfigs(ModConfig.Type.SERVER);
        }
        // 0/7 shows the growth report used the 7 from the file.
        assertTrue(out.contains("применений 0/7"), out);
        assertTrue(Files.readString(file).contains("#Mastery: uses of the main ability."), "a missing file is written with the defaults");
    }
}
