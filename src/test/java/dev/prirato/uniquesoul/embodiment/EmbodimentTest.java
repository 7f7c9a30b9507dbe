/*
 * Rerolls a soul until it is autonomous with a guarding manner, summons its embodiment and checks
 * that it follows, adds knockback resistance, shields and defends its owner, and can be recalled
 * and summoned again from the menu. The base attribute value is read after deviation o07 is
 * removed and before summoning, so the checks measure only what the embodiment adds.
 */
package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.ability.AbilityRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbodimentTest {

    /** An autonomous guarding humanoid is summoned with R, stays by its owner, guards it, acts on its own, recalls. */
    @Test
    void summonedSoulFollowsGuardsAndActsOnItsOwn() {
        String soul = "";
        Play.as("EmbGuard");
        // Up to 400 rerolls; each prints the soul report, which must name both the autonomous
        // range and the guarding manner.
        for (int i = 0; i < 400 && !(soul.contains("дальность autonomous") && soul.contains("манера guarding")); i++) {
            soul = Play.run("/uniquesoul reset EmbGuard confirm", "/uniquesoul awaken EmbGuard", "close", "/uniquesoul soul EmbGuard");
        }
        ServerPlayer p = Play.game().player;
        int x = (int) Math.floor(p.getX());
        Play.run("/uniquesoul form EmbGuard set humanoid", "/uniquesoul forge EmbGuard stasis creature stone touch",
                "/uniquesoul deviation EmbGuard remove o07");
        double base = p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE); // an innate deviation may add its own
        assertTrue(Play.run("key summon", "tick 40").contains("Your soul is here."));
        EmbodimentEntity body = EmbodimentService.active(p);
        assertTrue(body.distanceTo(p) < 3, "follows its owner");
        assertEquals(base + 0.3, p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6); // humanoid 0.2 + stone 0.1

        // The zombie spawns at z 2 in the player's x column; struck 2 is the hit the guard answers
        // with 2 points of absorption.
        Play.run("spawn zombie " + x + " 64 2", "struck 2");
        // Takes the first live zombie within two blocks of the player's box.
        Zombie zombie = p.level().getEntitiesOfClass(Zombie.class, p.getBoundingBox().inflate(2), Zombie::isAlive).getFirst();
        assertEquals(2.0F, p.getAbsorptionAmount(), "the guard shields its owner");
        Play.run("tick 10");
        assertTrue(AbilityRuntime.isFrozen(zombie), "the autonomous guard stops the attacker on its own");

        assertTrue(Play.run("key summon").contains("Your soul returns to you."));
        assertNull(EmbodimentService.active(p));
        assertEquals(base, p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
        // The menu's summon button calls the body back just as the R key did.
        assertTrue(Play.run("key menu", "click summon", "close").contains("Your soul is here."));
        // Recalls the body and waits, so later tests start without it.
        Play.run("key summon", "tick 100");
        zombie.discard();
    }
}
