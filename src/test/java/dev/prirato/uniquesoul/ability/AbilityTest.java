/*
 * Drives one caster through soul commands and key presses, then checks what each forged ability
 * does to mobs, blocks and another player. The first test rerolls the soul until its ultimate fits
 * the checks, reforges the main ability between checks with forge, and clears and respawns mobs
 * through mobs before each one. The second builds a reflection soul and shows that a refused
 * ultimate leaves no zone. Both need the static caster set before mobs is called, and each
 * Play.run acts for whoever Play.as last put at the keyboard.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbilityTest {
    /**
     * Set from the game's current player once AbiCaster joins; mobs reads it, so it must be set
     * before the first spawn.
     */
    private static ServerPlayer caster;

    /** Spawns the mobs in front of the caster at height y (x offset, z pairs) and returns them, after clearing the last ones. */
    private static List<Mob> mobs(String type, int y, int... at) {
        // Discards every mob within six blocks of the caster's box first, so a zombie left from an
        // earlier check cannot be the first entry of the returned list.
        caster.level().getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(6)).forEach(Entity::discard);
        // Floors rather than truncates, so a caster at x = -0.5 spawns relative to block -1, the
        // one it stands in.
        int x = (int) Math.floor(caster.getX());
        // The varargs come in pairs: at[i] is an x offset from the caster's block and at[i + 1] is
        // an absolute z, so (0, 2, 1, 3) spawns at (x, y, 2) and (x + 1, y, 3). With no pairs the
        // call only clears.
        for (int i = 0; i < at.length; i += 2) Play.run("spawn " + type + " " + (x + at[i]) + " " + y + " " + at[i + 1]);
        // Queries the same six-block box again, so only mobs that landed inside it are returned,
        // in the order the level query gives.
        return caster.level().getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(6));
    }

    /**
     * Advances 60 ticks, reforges AbiCaster's main ability from the words in what, and advances
     * one more tick so the new ability is in place before the next key press.
     */
    private static String forge(String what) {
        return Play.run("tick 60", "/uniquesoul forge AbiCaster " + what, "tick 1");
    }

    /** Slots V/B/N with each use condition, peaceful mode, cooldown, overstrain, and the effects that follow. */
    @Test
    void abilitiesFromTheSlotsAndWhatTheyLeave() {
        // AbiStill joins first and is kept as the player the time stop is later checked on;
        // reading Play.game().player right after as gives the player just switched to.
        Play.as("AbiStill");
        ServerPlayer still = Play.game().player;
        Play.as("AbiCaster", "/uniquesoul awaken AbiStill");
        caster = Play.game().player;
        // Starts null so the loop below runs at least once.
        AbilitySpec ult = null; // a close ultimate that overstrains from 70; no autonomy, no innate deviation (its delay, its slot)
        // Rerolls at most 300 times until the ultimate is close range with a load cost of 60 or
        // less, the soul's range is not autonomous and it has no innate deviation; if none of the
        // 300 fits, the test goes on with the last roll.
        for (int i = 0; i < 300 && (ult == null || ult.range() != Range.CLOSE || ult.loadCost() > 60
                || SoulSpecCache.get(SoulService.data(caster)).range() == Range.AUTONOMOUS
                || !SoulService.data(caster).growth().deviations().isEmpty()); i++) {
            // Each round resets and reawakens the soul, closes the reveal screen, sets a humanoid
            // form, forges stasis on a creature with the stillness condition, and raises the stage
            // to mastery and then awareness.
            Play.run("/uniquesoul reset AbiCaster confirm", "/uniquesoul awaken AbiCaster", "close", "/uniquesoul form AbiCaster set humanoid",
                    "/uniquesoul forge AbiCaster stasis creature pure stillness", "/uniquesoul stage AbiCaster mastery", "/uniquesoul stage AbiCaster awareness");

            // Read after the stages are set, since the loop condition tests this ultimate.
            ult = GrowthService.ability(SoulService.data(caster), "ultimate");
        }
        Play.run("key summon");
        List<Mob> z = mobs("zombie", 64, 0, 2);
        // Stillness refuses a cast straight after the summon press; the 25 ticks of standing that
        // follow satisfy it.
        assertTrue(Play.run("key V").contains("Stand still first."));
        Play.run("tick 25", "key V", "tick 1");
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "stillness: frozen");
        // A second press right after the freeze meets the cooldown.
        assertTrue(Play.run("key V").contains("Not ready yet."));
        forge("stasis creature pure rhythm");
        z = mobs("zombie", 64, 0, 2);
        // Rhythm takes three presses 12 ticks apart, and the freeze only comes after the third.
        assertTrue(Play.run("key V", "tick 12", "key V", "tick 12", "key V", "tick 1").contains("The rhythm begins."));
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "rhythm: frozen on the third beat");
        forge("stasis creature pure mark");
        z = mobs("zombie", 64, 0, 2);
        assertTrue(Play.run("key V").contains("Marked."));
        Play.run("key V", "tick 1");
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "mark: frozen on the second press");
        forge("stasis creature pure response");
        z = mobs("zombie", 64, 0, 2);
        // Response arms on V and fires when the caster is struck; struck 1 is the hit it answers.
        assertTrue(Play.run("key V", "struck 1", "tick 1").contains("Your soul answers."));
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "response: the attacker frozen");
        forge("stasis creature pure touch");
        z = mobs("cow", 64, 0, 2);
        // G turns peaceful mode on, V casts on a cow, and G turns it back off, so the cow being
        // frozen shows stasis still holds an animal in peaceful mode.
        assertTrue(Play.run("key G", "key V", "tick 1", "key G").contains("Peaceful mode"));
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "peaceful: the animal held");

        forge("link creature pure touch");
        // Two zombies, at (x, 2) and (x + 1, 3), both must be linked by one cast.
        z = mobs("zombie", 64, 0, 2, 1, 3);
        Play.run("key V", "tick 1");
        assertTrue(z.stream().allMatch(m -> m.hasEffect(MobEffects.GLOWING)), "two creatures linked");
        forge("stasis space pure touch");
        // Only clears the area, so the zone is placed with nothing in it.
        mobs("zombie", 64);
        Play.run("key V", "tick 1");
        // The zombie spawns after the zone is placed, at z 4, and the trap must catch it within
        // two ticks.
        z = mobs("zombie", 64, 0, 4);
        Play.run("tick 2");
        assertTrue(AbilityRuntime.isFrozen(z.getFirst()), "the trap zone springs on the one who walks in");
        forge("repeat creature pure touch");
        Mob hit = mobs("zombie", 64, 0, 2).getFirst();
        Play.run("key V", "tick 1");
        // Two hits 12 ticks apart; only the first is stored, so health settles after its replay
        // and the next 20 ticks leave it unchanged.
        caster.attack(hit);
        Play.run("tick 12");
        caster.attack(hit);
        Play.run("tick 20"); // the first hit's replay lands
        float after = hit.getHealth();
        Play.run("tick 20");
        assertEquals(after, hit.getHealth(), "the stored repeat replays the next hit only");
        forge("genesis block pure touch");
        // The genesis wall is expected two blocks south of the caster and must be gone within 400
        // ticks.
        BlockPos wall = caster.blockPosition().south().south();
        Play.run("key V", "tick 1");
        assertTrue(TempBlocks.isTemporary(caster.serverLevel(), wall));
        Play.run("tick 400");
        assertTrue(caster.level().getBlockState(wall).isAir(), "the temporary wall is gone");

        forge("stasis creature pure touch");
        // Load 70 is at or above the ultimate's cost of at most 60 chosen by the reroll loop, so
        // the N screen offers an overstrain.
        assertTrue(Play.run("/uniquesoul load AbiCaster 70", "key N", "screen").contains("Load 70 →"));
        Play.run("click overstrain", "tick 1");
        assertTrue(TimeStop.isFrozen(still), "true time stop holds a player");
        assertTrue(Play.run("/uniquesoul growth AbiCaster").contains("Нагрузка 1"));
        forge("stasis creature pure touch");
        // With load 0 and the trueTimestop rule off, the ultimate makes a slowing cube instead of
        // freezing players.
        Play.run("tick 60", "/uniquesoul load AbiCaster 0", "/gamerule trueTimestop false", "key N", "tick 1");
        assertFalse(TimeStop.isFrozen(still));
        assertTrue(Play.as("AbiStill", "close", "key V").contains("Time holds you still."), "the slowing cube blocks abilities");
        // Restores the game rule, recalls the embodiment, waits and clears nearby mobs, so later
        // tests on this shared game start from the defaults.
        Play.as("AbiCaster", "/gamerule trueTimestop true", "key summon", "tick 100");
        mobs("zombie", 64);
    }

    /** A reflection ultimate refused while a window is open leaves no reflecting zone behind. */
    @Test
    @SuppressWarnings("unchecked")
    void aRefusedCastLeavesNothingBehind() {
        Play.as("AbiMirror");
        ServerPlayer mirror = Play.game().player;
        // i == 0 forces the first reset and awaken; later rounds repeat only while an innate
        // deviation is present, up to 300 in all.
        for (int i = 0; i < 300 && (i == 0 || !SoulService.data(mirror).growth().deviations().isEmpty()); i++) // no innate underside in slot 3
            Play.run("/uniquesoul reset AbiMirror confirm", "/uniquesoul awaken AbiMirror", "close", "/uniquesoul form AbiMirror set humanoid",
                    "/uniquesoul forge AbiMirror reflection state pure touch", "/uniquesoul stage AbiMirror mastery", "/uniquesoul stage AbiMirror awareness");
        // The V press opens the reflecting zone; N, the ultimate, is then refused as already
        // active.
        Play.run("close", "key summon", "key V", "tick 1");
        assertTrue(Play.run("key N").contains("Already active."));
        // An anonymous projectile on the item entity type, cast through raw EntityType because the
        // constructor wants a projectile type; the assertion below checks that its owner never
        // becomes the mirror player.
        Projectile shot = new Projectile((EntityType<? extends Projectile>) (EntityType<?>) EntityType.ITEM, mirror.level()) {};
        // Placed one block east and one block up from the player.
        shot.moveTo(mirror.getX() + 1, mirror.getY() + 1, mirror.getZ());
        mirror.level().addFreshEntity(shot);
        Play.run("tick 1");
        assertTrue(shot.getOwner() != mirror, "no reflecting zone turned the shot");
        shot.discard();
    }
}
