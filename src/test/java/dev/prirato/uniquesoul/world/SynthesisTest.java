/*
 * Tests the synthesis vessel: without the studied schematic its Synthesize button is inactive. A
 * failed synthesis is then forced by calling WorldService.synthesize with a roll of 0.999, and the
 * inventory shows the copper halved and the core spent. Finally a form picked in the vessel screen
 * in creative mode awakens the player with that form.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.generator.Form;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The vessel refuses without the schematic; a failed synthesis returns half; a chosen form awakens. */
class SynthesisTest {
    @Test
    void failureThenAwakeningWithTheChosenForm() {
        Play.as("SynthP");
        String vessel = Play.game().player.blockPosition().getX() + " 64 3"; // within reach: the vessel acts within 8 blocks
        String out = Play.run("place uniquesoul:synthesis_vessel " + vessel, "useon " + vessel, "screen");
        // The button stays inactive and gives its reason before the schematic is studied.
        assertTrue(out.contains("[Synthesize] (inactive) — Study the vessel schematic first."), out);
        // Studies the schematic and gives eight copper ingots and four amethyst shards as
        // material.
        Play.run("close", "give uniquesoul:vessel_schematic", "use", "give copper_ingot 8", "give amethyst_shard 4");
        var p = Play.game().player;
        // The core is set straight into the offhand slot instead of being given.
        p.getInventory().offhand.set(0, new ItemStack(ModRegistries.SYNTHETIC_CORE.get())); // the core held in the offhand
        // The first two compatible forms: first goes to the forced failure, chosen to the screen
        // run.
        Form first = WorldService.compatibleForms(p).get(0).getKey(), chosen = WorldService.compatibleForms(p).get(1).getKey();
        // synthesize reports its outcome by writing into slot 0 of this one-element array.
        WorldService.SynthesisOutcome[] result = new WorldService.SynthesisOutcome[1];
        WorldService.synthesize(p, first, result, 0.999); // the roll that fails
        assertEquals(WorldService.SynthesisOutcome.FAILURE, result[0]);
        // Of the eight copper ingots four remain after the failure, and the core is gone.
        assertEquals(4, p.getInventory().countItem(Items.COPPER_INGOT));
        assertEquals(0, p.getInventory().countItem(ModRegistries.SYNTHETIC_CORE.get()));
        out = Play.run("gamemode creative", "useon " + vessel, "click " + chosen.id(), "click synthesize", "click synthesize",
                "click synthesize", "click synthesize", "close", "screen", "gamemode survival", "/uniquesoul soul SynthP");
        // The reveal screen shows and the soul command names the chosen form's id.
        assertTrue(out.contains("RevealScreen") && out.contains("Форма " + chosen.id() + " "), out);
    }
}
