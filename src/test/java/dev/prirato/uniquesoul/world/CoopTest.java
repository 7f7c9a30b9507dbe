package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.ability.AbilityRuntime;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.player.SoulService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CoopTest {

    /** The co-op ability put in slot 2 needs an ally; with one, both souls act and both cool down. */
    @Test
    void coopAbilityAnsweredByTheAlly() {
        Play.as("CoopAlly");
        ServerPlayer ally = Play.game().player;
        // item then humanoid: a soul of the autonomous range comes back as a medium one, so it only acts when asked
        assertTrue(Play.as("CoopLead", "/uniquesoul awaken CoopLead", "close", "/uniquesoul awaken CoopAlly",
                "/uniquesoul form CoopLead set item", "/uniquesoul form CoopLead set humanoid", "/uniquesoul form CoopAlly set armor",
                "/uniquesoul forge CoopLead stasis creature pure touch", "/uniquesoul forge CoopAlly stasis creature pure touch",
                "/uniquesoul deviation CoopLead remove o07", "/uniquesoul deviation CoopAlly remove o07",
                "key menu", "click skills", "click Bond", "click Slot 2", "click confirm", "close", "close", "key summon")
                .contains("Slots saved."));
        ServerPlayer lead = Play.game().player;
        // Without an alliance the co-op ability is refused.
        assertTrue(Play.run("key B").contains("No ally nearby to act with."));
        ConsentService.invite(lead, ally, ConsentService.Purpose.ALLIANCE);
        ConsentService.answer(ally, lead.getUUID(), true);
        Play.as("CoopAlly", "close", "close", "key summon"); // the consent card and the reveal screen its client was sent
        Play.as("CoopLead", "spawn zombie " + (int) Math.floor(lead.getX()) + " 64 2", "key B", "tick 1");
        // A box inflated by 2 around the lead finds the zombie spawned at z 2.
        Zombie zombie = lead.level().getEntitiesOfClass(Zombie.class, lead.getBoundingBox().inflate(2), Zombie::isAlive).getFirst();
        long now = lead.level().getGameTime();
        assertTrue(AbilityRuntime.isFrozen(zombie));
        assertTrue(SoulService.data(lead).cooldownEnd("coop") > now);
        // Both cooldowns running past now shows that each soul acted.
        assertTrue(SoulService.data(ally).cooldownEnd("coop") > now, "the ally's soul answered");
        // The summons are sent back and the zombie is removed, so none of them stays in the world
        // after the test.
        Play.run("key summon", "tick 100");
        Play.as("CoopAlly", "key summon");
        zombie.discard();
    }
}
