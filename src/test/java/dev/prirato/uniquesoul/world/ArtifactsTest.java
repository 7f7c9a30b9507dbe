/*
 * One scripted session earns all six artifacts, binds the mirror, cracks it by forcing, reclaims
 * it for shards, and then uses the needle, bell, compass, crown and weight through the menu. Each
 * step depends on the state left by the earlier ones: the mirror must be bound before it can be
 * forced, and the alliance must exist before the bell and crown are used. The p and ally
 * references are captured once and then read directly for inventory and consent calls.
 */
package dev.prirato.uniquesoul.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.ModRegistries;
import net.minecraft.world.item.ItemStack;

/** The six artifacts earned (places and auto grants), bound, the mirror cracked and reclaimed, each one used. */
class ArtifactsTest {
    @Test
    void earnBindReclaimAndUse() throws InterruptedException {
        // ArtP is created first so p refers to that player, then ArtAlly, and the long script
        // switches back to ArtP.
        Play.as("ArtP");
        var p = Play.game().player;
        Play.as("ArtAlly");
        var ally = Play.game().player; // two blocks east of ArtP
        // Signal stones 0 to 3 are used in ascending order, then, after the path condition, in
        // descending order.
        String out = Play.as("ArtP", "/uniquesoul path ArtP small_sanctuary", "close", "give uniquesoul:keeper_record 3", "use", "use", "use",
                "place uniquesoul:artifact_place[kind=mirror] 70 64 70", "useon 70 64 70",
                "place uniquesoul:signal_stone[index=0] 71 64 70", "place uniquesoul:signal_stone[index=1] 72 64 70",
                "place uniquesoul:signal_stone[index=2] 73 64 70", "place uniquesoul:signal_stone[index=3] 74 64 70",
                "useon 71 64 70", "useon 72 64 70", "useon 73 64 70", "useon 74 64 70", "/uniquesoul path ArtP condition",
                "useon 74 64 70", "useon 73 64 70", "useon 72 64 70", "useon 71 64 70",
                "place uniquesoul:artifact_place[kind=bell] 75 64 70", "useon 75 64 70",
                "/uniquesoul world ArtP visit workshop", "/uniquesoul world ArtP schematic", "/uniquesoul path ArtP synthesis",
                "place uniquesoul:artifact_place[kind=weight] 76 64 70", "useon 76 64 70",
                "structure hall 3001 64 0", "structure court 3101 64 0", "structure workshop 3201 64 0",
                "place uniquesoul:resonance_object 3001 64 0", "place uniquesoul:resonance_object 3101 64 0",
                "place uniquesoul:resonance_object 3201 64 0", "useon 3001 64 0", "useon 3101 64 0", "useon 3201 64 0");
        // Each of the six names has to be announced in the combined output.
        for (String a : new String[] {"Faceless Mirror", "Needle of the First Name", "Unspoken Bell", "Weight of the Last Word",
                "Compass of the Lost Step", "Empty Crown"}) assertTrue(out.contains("Artifact earned: " + a), a + "\n" + out);
        out = Play.run("use", "click Read", "screen");
        assertTrue(out.contains("[Force it (30% crack)]"), out); // the mirror in hand, bound at its place
        // Force is clicked until the crack message appears, at most 30 times. The pause falls
        // after every tenth click, at i = 9, 19 and 29.
        for (int i = 0; i < 30 && !out.contains("The mirror cracks"); i++) {
            Thread.sleep(i % 10 == 9 ? 1100 : 0); // the mod takes 20 requests a second
            out = Play.run("click Force");
        }
        Play.run("close");
        // The count is taken over the whole inventory, after placing three shards in the offhand.
        p.getInventory().offhand.set(0, new ItemStack(ModRegistries.RESONANCE_SHARD.get(), 3)); // three shards in the offhand
        int shards = p.getInventory().countItem(ModRegistries.RESONANCE_SHARD.get());
        out = Play.run("useon 70 64 70", "use");
        // The shard total must fall by exactly four from the count taken before the reclaim.
        assertTrue(out.contains("Faceless Mirror is issued to you anew.") && out.contains("This copy is stale")
                && p.getInventory().countItem(ModRegistries.RESONANCE_SHARD.get()) == shards - 4, out);
        // Pauses before the next run of menu clicks.
        Thread.sleep(1100);
        out = Play.run("key Y", "click Artifacts", "click Needle", "click Use", "click Preview", "screen", "click Stitch", "close");
        assertTrue(out.contains("The needle stitched your soul. Charges left: 2") && out.matches("(?s).*Main ability: [A-Z].*"), out);
        // The alliance must be accepted before the bell and crown are used; the crown message
        // names ArtAlly.
        ConsentService.invite(p, ally, ConsentService.Purpose.ALLIANCE);
        ConsentService.answer(ally, p.getUUID(), true);
        out = Play.run("turn -90", "key Y", "click Artifacts", "click Bell", "click Use", "click Compass", "click Use",
                "click Crown", "click Use", "click Weight", "click Use", "screen");
        // Either compass message is accepted, since the result depends on where the player stands.
        assertTrue(out.contains("The bell rings. Souls touched: 2") && (out.contains("No bearing here") || out.contains("The compass points"))
                && out.contains("Crowned with ArtAlly for 30 seconds.") && out.contains("OvercomeScreen"), out);
    }
}
