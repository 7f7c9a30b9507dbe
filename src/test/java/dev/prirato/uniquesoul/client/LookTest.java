/*
 * Walks one player through the look editor and renaming by clicks and keys, then checks the stored
 * soul data directly. The player places amethyst blocks before the editor opens, and the palette,
 * reset, preset and rename steps each start from the state the step before left behind.
 */
package dev.prirato.uniquesoul.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;

/** The look editor (palette, material, details, preset, reset, apply) and renaming, valid and empty. */
class LookTest {
    @Test
    void lookEditorAppliesPresetsResetsAndRenames() {
        Play.as("Act3Lux", "/uniquesoul awaken Act3Lux", "close", "gamemode creative", "give amethyst_block");
        // Places 256 blocks on a 16 by 16 grid at y 70: for i = 17, x is 1200 + 1 = 1201 and z is
        // 17 / 16 = 1.
        Play.run(IntStream.range(0, 256).mapToObj(i -> "useon " + (1200 + i % 16) + " 70 " + i / 16).toArray(String[]::new));
        // Picks the amethyst material, sets three palette slots and one detail, and + saves the
        // look as a preset before apply.
        String edit = Play.run("gamemode survival", "key U", "click look", "click Material", "click amethyst", "click Palette",
                "click Color #35CFCC 1", "click Color #5B2F87 2", "click Color #F8D769 3", "click Details", "click ▶ 2",
                "click +", "click apply");
        assertTrue(edit.contains("Preset saved.") && edit.contains("Look saved."), edit);
        SoulData data = SoulService.data(Play.game().player);
        // Expected palette in slot order 1 to 3, the order the clicks used.
        int[] chosen = {0x35CFCC, 0x5B2F87, 0xF8D769};
        assertArrayEquals(chosen, data.palette());
        assertEquals("minecraft:amethyst_block", data.lookOverride().getString("material"));
        assertTrue(Play.run("click look", "click Reset palette", "click apply").contains("Look saved."));
        assertEquals(0, data.palette().length);
        // Setting only slot 3 after the reset must still save.
        assertTrue(Play.run("click look", "click Palette", "click Color #5B2F87 3", "click apply").contains("Look saved."), "the glow alone");
        // Loading preset 1, saved before the reset, brings all three colors back.
        Play.run("click look", "tick", "click Preset 1", "click apply");
        assertArrayEquals(chosen, data.palette());

        Play.run("click look", "click Name", "click Rename", "click Name");
        // 32 backspaces empty a name of up to 32 characters; saving it then stays on the rename
        // screen.
        Play.run(Collections.nCopies(32, "key backspace").toArray(String[]::new));
        String empty = Play.run("click save", "screen");
        assertTrue(empty.contains("[screen] RenameScreen") && empty.contains("0 / 32") && !empty.contains("Name saved."), empty);
        String renamed = Play.run("type Ember Heart", "click save", "screen");
        assertTrue(renamed.contains("Name saved.") && renamed.contains("Name: Ember Heart"), renamed);
        assertFalse(data.nameHistory().isEmpty());
    }
}
