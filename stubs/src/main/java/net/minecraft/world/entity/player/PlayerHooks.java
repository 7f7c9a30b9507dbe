// Stand-in for the NeoForge hooks in Minecraft's Player (not the real game): posts the player tick and attack events.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

final class PlayerHooks {
    private PlayerHooks() {
    }

    /** PlayerTickEvent.Pre. */
    static void tickPre(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
    }

    /** PlayerTickEvent.Post. */
    static void tickPost(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    /** AttackEntityEvent: true when the attack is cancelled. */
    static boolean attack(Player player, Entity target) {
        return NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }
}
