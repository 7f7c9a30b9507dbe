/*
 * Builds, validates and cleans up soul items for a server player. create and refresh both build
 * SoulItemData from the soul's spec and saved data through LookTags.build, then call applyRole to
 * turn the shape tag into attack modifiers and mining rules. isValid ties a stack to its owner and
 * to the soul's current nonzero summon id, so changing that id makes every older copy invalid.
 * forEach walks the main inventory, armour, offhand and the stack on the cursor, and countValid,
 * cleanup, removeAll and refresh all work through it.
 */
package dev.prirato.uniquesoul.item;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.block.Blocks;

/**
 * Creation, validation and cleanup of soul items. An item is valid only for its owner and the
 * current summon; invalid copies are removed from the inventory.
 *
 * <p>The {@code item_shape} look tag selects the item's role: damage, attack speed and tool rules.
 */
public final class SoulItems {

    /** Sword-like shape with extra reach. */
    public static final int NEEDLE = 0;
    /** Axe and hoe shape. */
    public static final int QUILL = 1;
    /** Pickaxe and shovel shape. */
    public static final int STAPLE = 2;

    private static final ResourceLocation REACH =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "needle_reach");

    private SoulItems() {
    }

    /**
     * The ability label is the soul's saved primary name if there is one. Otherwise it is the
     * spec's Russian name for clients whose language starts with "ru" and the English name for all
     * others.
     */
    public static ItemStack create(ServerPlayer owner, SoulSpec spec, SoulData data, long summonId) {
        ItemStack stack = new ItemStack(ModRegistries.SOUL_ITEM.get());
        String ability = data.abilityNames().getOrDefault("primary",
                owner.clientInformation().language().startsWith("ru") ? spec.primary().nameRu()
                        : spec.primary().nameEn());
        SoulItemData itemData = new SoulItemData(owner.getUUID(), summonId, LookTags.build(spec, data.palette(), data.lookOverride()) , ability);

        stack.set(ModRegistries.SOUL_ITEM_DATA.get(), itemData);
        stack.set(DataComponents.ITEM_NAME, Component.literal(data.currentName()));
        // Unbreakable with false keeps the stack from taking damage but hides the unbreakable
        // tooltip line.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        // The shape is read from the look tags just built, so the role always matches the stored
        // data.
        applyRole(stack, itemData.shape());
        return stack;
    }

    /**
     * Writes the shape's role onto the stack: a damage/speed profile for main-hand strikes and a
     * {@link Tool} for mining. The needle also gets an interaction range bonus.
     */
    static void applyRole(ItemStack stack, int shape) {
        double attackDamage;
        double attackSpeed;
        Tool tool;
        ItemAttributeModifiers.Builder attributes = ItemAttributeModifiers.builder();

        // Any shape other than QUILL or STAPLE, including unknown values, falls through to the
        // needle profile.
        if (shape == QUILL) {
            // The modifiers add to the player's base values. With base damage 1 and base speed 4,
            // a quill hits for 5 at 1.4 attacks per second, a staple for 4 at 1.2 and a needle for
            // 6 at 1.8.
            attackDamage = 4.0D;
            attackSpeed = -2.6D;
            // Rules are matched in order, so drops are denied for blocks that need better than
            // iron before the mining rules give them speed 6. Other blocks mine at speed 1, and
            // each broken block costs 1 damage.
            tool = new Tool(List.of(
                    Tool.Rule.deniesDrops(BlockTags.INCORRECT_FOR_IRON_TOOL),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_AXE, 6.0F),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_HOE, 6.0F)
            ), 1.0F, 1);
        } else if (shape == STAPLE) {
            attackDamage = 3.0D;
            attackSpeed = -2.8D;
            tool = new Tool(List.of(
                    Tool.Rule.deniesDrops(BlockTags.INCORRECT_FOR_IRON_TOOL),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_PICKAXE, 6.0F),
                    Tool.Rule.minesAndDrops(BlockTags.MINEABLE_WITH_SHOVEL, 6.0F)
            ), 1.0F, 1);
        } else {
            // Needle: sword-like tool rules.
            attackDamage = 5.0D;
            attackSpeed = -2.2D;
            // Cobweb mines at 15 with drops and other sword-efficient blocks mine at 1.5. Each
            // broken block costs 2 damage.
            tool = new Tool(List.of(
                    Tool.Rule.minesAndDrops(List.of(Blocks.COBWEB), 15.0F),
                    Tool.Rule.overrideSpeed(BlockTags.SWORD_EFFICIENT, 1.5F)
            ), 1.0F, 2);
            // Only the needle gets +0.5 entity interaction range, and only while held in the main
            // hand.
            attributes.add(Attributes.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(REACH, 0.5D, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }

        attributes.add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, attackDamage,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        attributes.add(Attributes.ATTACK_SPEED,
                new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attackSpeed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        // Both components are replaced whole, so calling this again from refresh does not stack
        // modifiers.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attributes.build());
        stack.set(DataComponents.TOOL, tool);
    }

    public static SoulItemData data(ItemStack stack) {
        // Returns null for any stack without the soul data component.
        return stack.get(ModRegistries.SOUL_ITEM_DATA.get());
    }

    public static boolean isSoulItem(ItemStack stack) {
        return stack.is(ModRegistries.SOUL_ITEM.get());
    }

    public static boolean isValid(ServerPlayer player, ItemStack stack) {
        SoulItemData data = data(stack);
        // A stack with no data or with another player's UUID is never valid.
        if (data == null || !data.owner().equals(player.getUUID())) {
            return false;
        }
        SoulData soul = SoulService.data(player);
        // A summon id of 0 means there is no current summon, so it matches no stack, even one
        // stored with 0.
        return soul.isAwakened()
                && soul.itemSummonId() != 0L
                && soul.itemSummonId() == data.summon();
    }

    public static void forEach(ServerPlayer player, Consumer<ItemStack> action) {
        Inventory inventory = player.getInventory();
        // The list holds the live stacks, so an action that calls setCount(0) empties the real
        // slot.
        List<ItemStack> stacks = new ArrayList<>();
        stacks.addAll(inventory.items);
        stacks.addAll(inventory.armor);
        stacks.addAll(inventory.offhand);
        // The stack held on the cursor is included, so a copy being moved in an open menu is also
        // reached.
        stacks.add(player.containerMenu.getCarried());
        for (ItemStack stack : stacks) {
            if (isSoulItem(stack)) {
                action.accept(stack);
            }
        }
    }

    public static int countValid(ServerPlayer player) {
        // A one-element array lets the lambda change the counter.
        int[] count = {0};
        forEach(player, stack -> {
            if (isValid(player, stack)) {
                count[0]++;
            }
        });
        return count[0];
    }

    /** Keeps the first valid soul item and removes all others. */
    public static void cleanup(ServerPlayer player) {
        boolean[] kept = {false};
        forEach(player, stack -> {
            // The first valid stack in walk order (main, armour, offhand, cursor) is kept. Every
            // later valid copy and every invalid one is emptied.
            if (isValid(player, stack) && !kept[0]) {
                kept[0] = true;
            } else {
                stack.setCount(0);
            }
        });
    }

    public static void removeAll(ServerPlayer player) {
        forEach(player, stack -> stack.setCount(0));
    }

    public static boolean give(ServerPlayer player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        // Empty hotbar slots are tried first, from left to right, so a new item lands where it can
        // be selected.
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (inventory.items.get(i).isEmpty()) {
                inventory.setItem(i, stack);
                return true;
            }
        }
        // getFreeSlot returns a negative index when the main inventory is full, and then the stack
        // is not placed.
        int free = inventory.getFreeSlot();
        if (free < 0) {
            return false;
        }
        inventory.setItem(free, stack);
        return true;
    }

    public static void refresh(ServerPlayer player, SoulSpec spec, SoulData data) {
        forEach(player, stack -> {
            // Invalid copies are skipped here and left as they are. cleanup is what empties them.
            if (!isValid(player, stack)) {
                return;
            }
            SoulItemData old = data(stack);
            // Owner and summon are kept so the stack stays valid. Without a saved primary name,
            // the old ability label stays.
            String ability = data.abilityNames().getOrDefault("primary", old.ability());
            SoulItemData fresh = new SoulItemData(old.owner(), old.summon(), LookTags.build(spec, data.palette(), data.lookOverride()), ability);
            stack.set(ModRegistries.SOUL_ITEM_DATA.get(), fresh);
            stack.set(DataComponents.ITEM_NAME, Component.literal(data.currentName()));
            // The new look tags may carry a different shape, so the role is written again.
            applyRole(stack, fresh.shape());
        });
    }

}
