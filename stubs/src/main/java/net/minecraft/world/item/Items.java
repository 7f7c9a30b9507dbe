// Stand-in for Minecraft's Items (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items Unique Soul names, plus the block items of {@link Blocks}; each registered as minecraft:<name>. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * Bread here has no food component, and the iron sword and pickaxe below are plain items with
     * durability only, without the attack damage and speed modifiers the game gives them.
     */
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250)));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(new Item.Properties().durability(250)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(new Item.Properties().durability(250)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));

    static {
        for (Block block : Blocks.WITH_ITEMS) {
            register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
        }
        // The items Unique Soul names only by id (its data and its reference profiles).
        for (String name : List.of("arrow", "beetroot_seeds", "bone_meal", "book", "chorus_fruit", "clock", "compass", "echo_shard",
                "ender_eye", "fire_charge", "golden_carrot", "iron_ingot", "map", "name_tag", "paper", "redstone", "stick",
                "wheat_seeds", "wind_charge")) {
            register(name, new Item(new Item.Properties()));
        }
        register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
        register("snowball", new Item(new Item.Properties().stacksTo(16)));
        register("bucket", new Item(new Item.Properties().stacksTo(16)));
        register("powder_snow_bucket", new Item(new Item.Properties().stacksTo(1)));
        register("spyglass", new Item(new Item.Properties().stacksTo(1)));
        register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
        register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
        register("flint_and_steel", new Item(new Item.Properties().durability(64)));
        register("bow", new Item(new Item.Properties().durability(384)));
        register("crossbow", new Item(new Item.Properties().durability(465)));
        register("trident", new Item(new Item.Properties().durability(250).rarity(Rarity.EPIC)));
        register("shield", new Item(new Item.Properties().durability(336)));
        register("stone_pickaxe", new Item(new Item.Properties().durability(131)));
        register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
        register("diamond_sword", new Item(new Item.Properties().durability(1561)));
        register("netherite_axe", new AxeItem(new Item.Properties().durability(2031).fireResistant()));
    }

    private Items() {}

    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
