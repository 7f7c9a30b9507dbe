/*
 * Drives one scripted game session through Play and checks both the command output text and live
 * server objects. The first half makes ItemOwner's soul an item, then edits its look and shape,
 * uses it on a zombie, drops it, tries to put it in a frame and leaves it in a chest. The second
 * half switches to armour: it raises load, takes a blow, lends the suit to an allied player and
 * gets it back when that player leaves. Each Play.run continues from the world and player state
 * left by the earlier calls, so the steps must stay in this order.
 */
package dev.prirato.uniquesoul.item;

import dev.prirato.uniquesoul.Play;
import dev.prirato.uniquesoul.ability.AbilityRuntime;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.embodiment.SoulArmor;
import dev.prirato.uniquesoul.player.SoulService;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoulItemTest {

    /** The item body uses slot 1 and comes back when dropped and stays out of frames and chests; the armour body is worn, frays, dresses an ally, returns. */
    @Test
    void soulItemAndSoulArmour() {
        // ArmorAlly is created first and its player object is kept in ally before the next Play.as
        // switches Play.game().player to ItemOwner.
        Play.as("ArmorAlly");
        ServerPlayer ally = Play.game().player;
        Play.as("ItemOwner", "/uniquesoul awaken ItemOwner", "close", "/uniquesoul awaken ArmorAlly",
                "/uniquesoul form ItemOwner set item", "/uniquesoul forge ItemOwner stasis creature pure touch",
                "/uniquesoul deviation ItemOwner remove o07", "key summon");
        ServerPlayer owner = Play.game().player;
        // After "key summon" the soul item must already be in ItemOwner's main hand.
        assertTrue(SoulItems.isValid(owner, owner.getMainHandItem()));
        // The command grants 256 amethyst blocks of material, and the clicks pick it in the look
        // screen and save it.
        assertTrue(Play.run("/uniquesoul material ItemOwner \"minecraft:amethyst_block\" 256", "key U", "click look", "click Material",
                "click amethyst", "click apply", "close").contains("Look saved."));
        assertEquals("minecraft:amethyst_block", SoulItems.data(owner.getMainHandItem()).look().getString("material"), "the item wears the edited look");
        CompoundTag spec = SoulService.data(owner).soulSpecTag().copy();
        // Picks the next of three shapes, wrapping around: for example, 2 gives (2 + 1) % 3 = 0.
        int shape = (SoulItems.data(owner.getMainHandItem()).shape() + 1) % 3;
        spec.getCompound("look").putInt("item_shape", shape);
        // The shape is changed by writing a copy of the spec tag back, and the next look save has
        // to carry it onto the held item.
        SoulService.data(owner).replaceSpec(spec);
        assertTrue(Play.run("key U", "click look", "click apply", "close").contains("Look saved."));
        ItemStack reshaped = owner.getMainHandItem().copy();
        // The expected stack is a copy of the held item with applyRole run on it directly, so its
        // components show what the new shape should give.
        SoulItems.applyRole(reshaped, shape);
        assertEquals(reshaped.get(DataComponents.TOOL), owner.getMainHandItem().get(DataComponents.TOOL), "a refresh gives the new shape's tool rules");
        assertEquals(reshaped.get(DataComponents.ATTRIBUTE_MODIFIERS), owner.getMainHandItem().get(DataComponents.ATTRIBUTE_MODIFIERS), "and its attack");
        // The X position is floored to a whole block coordinate, and the zombie is spawned at Z 2
        // so the "use" right-click reaches it.
        Play.run("spawn zombie " + (int) Math.floor(owner.getX()) + " 64 2", "use", "tick 2");
        // getFirst throws NoSuchElementException when no live zombie is within 2 blocks, which
        // fails the test before the freeze check.
        Zombie zombie = owner.level().getEntitiesOfClass(Zombie.class, owner.getBoundingBox().inflate(2), Zombie::isAlive).getFirst();
        assertTrue(AbilityRuntime.isFrozen(zombie), "right-click used slot 1");
        // The zombie is removed so later searches of the area don't find it.
        zombie.discard();
        Play.run("drop", "tick 1");
        assertTrue(SoulItems.isValid(owner, owner.getMainHandItem()), "a dropped soul item comes back");
        // No item entity may be left within 4 blocks, so the dropped stack must not stay in the
        // world.
        assertTrue(owner.level().getEntitiesOfClass(ItemEntity.class, owner.getBoundingBox().inflate(4)).isEmpty());
        assertTrue(Play.run("spawn item_frame " + (int) Math.floor(owner.getX()) + " 64 1", "useat").contains("cancelled"));
        // Any frame found must be empty, and it is removed before the chest step.
        owner.level().getEntitiesOfClass(ItemFrame.class, owner.getBoundingBox().inflate(2)).forEach(f -> {
            assertTrue(f.getItem().isEmpty(), "no soul item in a frame");
            f.discard();
        });
        assertTrue(SoulItems.isValid(owner, owner.getMainHandItem()));
        String chest = (int) Math.floor(owner.getX()) + " 64 4";
        // The dirt is put first from slot 1, then the soul item from slot 0, so after closing,
        // chest slot 0 should hold dirt and slot 1 should be empty.
        Play.run("place chest " + chest, "give dirt", "select 1", "useon " + chest, "put", "select 0", "put");
        // The cast only works while the chest menu is open, so the container is taken before
        // "close".
        Container box = ((ChestMenu) owner.containerMenu).getContainer();
        Play.run("close");
        assertTrue(SoulItems.isValid(owner, owner.getMainHandItem()), "a soul item left in a chest comes back");
        assertTrue(box.getItem(0).is(Blocks.DIRT.asItem()) && box.getItem(1).isEmpty(), "only the soul item leaves the chest");

        // Load 80 and 20 ticks come before the seams check, so the suit has time to update its
        // look.
        Play.run("/uniquesoul form ItemOwner set armor", "/uniquesoul load ItemOwner 80", "tick 20");
        assertEquals(2, SoulArmor.look(owner.getItemBySlot(EquipmentSlot.CHEST)).getInt("seams"), "load 80 opens two seams");
        Play.run("spawn zombie " + (int) Math.floor(owner.getX()) + " 64 2");
        float health = owner.getHealth();
        Play.run("struck 4");
        // The health lost to a strike of 4 must stay under 2.
        assertTrue(health - owner.getHealth() < 2, "the worn suit's defence takes most of a blow of 4");
        // The zombies are cleared so they don't deal damage during the alliance steps.
        owner.level().getEntitiesOfClass(Zombie.class, owner.getBoundingBox().inflate(4), Zombie::isAlive).forEach(Zombie::discard);
        // The alliance must be accepted before the sneak summon, which sends the suit to the ally.
        ConsentService.invite(owner, ally, ConsentService.Purpose.ALLIANCE);
        ConsentService.answer(ally, owner.getUUID(), true);
        assertTrue(Play.run("sneak", "key summon", "sneak off").contains("Your soul armor now guards your ally."));
        assertEquals(owner.getUUID(), SoulArmor.owner(ally.getItemBySlot(EquipmentSlot.CHEST)));
        // The suit moves rather than being copied, so the owner's chest slot must be empty.
        assertTrue(owner.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        Play.run("leave ArmorAlly", "tick 2");
        assertEquals(owner.getUUID(), SoulArmor.owner(owner.getItemBySlot(EquipmentSlot.CHEST)), "the suit returns on logout");
        // After moving 100 blocks away and resetting load, the HUD must offer "R: summon" again.
        assertTrue(Play.run("tp " + (owner.getX() + 100) + " 64 0", "tick 2", "hud", "/uniquesoul load ItemOwner 0").contains("R: summon"), "the lost suit is no longer summoned on the client");
    }
}
