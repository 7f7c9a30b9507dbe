// Stand-in for Minecraft's Blocks (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks Unique Soul names (and a few the host needs to place), each registered as minecraft:<name>. */
public final class Blocks {
    /** The blocks that get a block item in Items. */
    public static final List<Block> WITH_ITEMS = new ArrayList<>();

    /**
     * Only the ids registered in this class exist in this stub's block registry, while the game
     * registers every vanilla block.
     */
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().air()), false);
    public static final Block STONE = solid("stone", MapColor.STONE, 1.5F);
    public static final Block COBBLESTONE = solid("cobblestone", MapColor.STONE, 2.0F);
    public static final Block COBBLED_DEEPSLATE = solid("cobbled_deepslate", MapColor.DEEPSLATE, 3.5F);
    public static final Block DIRT = solid("dirt", MapColor.DIRT, 0.5F);
    /**
     * These plain Blocks have one state and a full cube, unlike the game, where grass_block,
     * farmland, dirt_path and the logs have their own classes with lower shapes or extra states
     * such as the logs' axis.
     */
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS, 0.6F);
    public static final Block FARMLAND = solid("farmland", MapColor.DIRT, 0.6F);
    public static final Block DIRT_PATH = solid("dirt_path", MapColor.DIRT, 0.65F);
    public static final Block OAK_LOG = solid("oak_log", MapColor.WOOD, 2.0F);
    public static final Block STRIPPED_OAK_LOG = solid("stripped_oak_log", MapColor.WOOD, 2.0F);
    public static final Block WHITE_CONCRETE = solid("white_concrete", MapColor.SNOW, 1.8F);
    public static final Block REDSTONE_BLOCK = solid("redstone_block", MapColor.FIRE, 5.0F);
    public static final Block SHROOMLIGHT = solid("shroomlight", MapColor.COLOR_RED, 1.0F);
    public static final Block PACKED_ICE = solid("packed_ice", MapColor.ICE, 0.5F);
    public static final Block PRISMARINE = solid("prismarine", MapColor.COLOR_CYAN, 1.5F);
    public static final Block WHITE_STAINED_GLASS = solid("white_stained_glass", MapColor.SNOW, 0.3F);
    public static final Block LIGHT_BLUE_STAINED_GLASS = solid("light_blue_stained_glass", MapColor.COLOR_LIGHT_BLUE, 0.3F);
    public static final Block WAXED_COPPER_BLOCK = solid("waxed_copper_block", MapColor.COLOR_ORANGE, 3.0F);
    public static final Block MOSS_BLOCK = solid("moss_block", MapColor.COLOR_GREEN, 0.1F);
    public static final Block AMETHYST_BLOCK = solid("amethyst_block", MapColor.COLOR_PURPLE, 1.5F);
    public static final Block PURPUR_BLOCK = solid("purpur_block", MapColor.COLOR_MAGENTA, 1.5F);
    /**
     * Snow and cobweb are plain Blocks here, so snow has no layers and cobweb does not slow
     * entities, unlike the game's snow layer and web blocks.
     */
    public static final Block SNOW = register("snow", new Block(Properties.of().mapColor(MapColor.SNOW).replaceable().strength(0.1F)), true);
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).noCollission().strength(4.0F)), true);
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves",
            new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks()), true);
    public static final Block WATER = register("water", new LiquidBlock("water", Properties.of().mapColor(MapColor.WATER).strength(100.0F).noLootTable()), false);
    public static final Block LAVA = register("lava", new LiquidBlock("lava", Properties.of().mapColor(MapColor.FIRE).strength(100.0F).lightLevel(s -> 15).noLootTable()), false);
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).lightLevel(s -> 15)), false);
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).instabreak()), false);
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(Properties.of().mapColor(MapColor.PLANT).instabreak()), false);
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(Properties.of().mapColor(MapColor.PLANT).instabreak()), true);
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollission().strength(0.5F)), true);
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(Properties.of().noCollission().strength(0.5F)), true);
    public static final Block REPEATER = register("repeater", new RepeaterBlock(Properties.of().instabreak()), true);
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().instabreak()), true);
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(Properties.of().mapColor(MapColor.WOOD).strength(0.8F)), true);
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock(Properties.of().mapColor(MapColor.WOOD).strength(0.2F)), true);
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(Properties.of().mapColor(MapColor.COLOR_RED).strength(5.0F, 1200.0F)), true);
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(Properties.of().mapColor(MapColor.METAL).strength(0.5F).noOcclusion()), true);
    public static final Block LECTERN = register("lectern", new LecternBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)), true);
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)), true);
    public static final Block BEACON = register("beacon", new BeaconBlock(Properties.of().mapColor(MapColor.DIAMOND).strength(3.0F).lightLevel(s -> 15)), true);

    // The blocks Unique Soul names only by id (its data and its reference profiles), with their block items.
    static {
        solid("deepslate", MapColor.DEEPSLATE, 3.0F);
        solid("tuff", MapColor.TERRACOTTA_GRAY, 1.5F);
        solid("granite", MapColor.DIRT, 1.5F);
        solid("diorite", MapColor.QUARTZ, 1.5F);
        solid("andesite", MapColor.STONE, 1.5F);
        solid("polished_granite", MapColor.DIRT, 1.5F);
        solid("polished_diorite", MapColor.QUARTZ, 1.5F);
        solid("polished_andesite", MapColor.STONE, 1.5F);
        solid("smooth_stone", MapColor.STONE, 2.0F);
        solid("stone_bricks", MapColor.STONE, 1.5F);
        solid("chiseled_stone_bricks", MapColor.STONE, 1.5F);
        // solid() makes a one-state full cube, so the stairs, wall, slab, fence, pane, ladder,
        // chain, bars, anvil, cake, furnace, hopper, pistons and lamp below lack the shapes,
        // facing and other properties the game's own classes give them.
        solid("stone_brick_stairs", MapColor.STONE, 1.5F);
        solid("cobblestone_wall", MapColor.STONE, 2.0F);
        solid("deepslate_bricks", MapColor.DEEPSLATE, 3.5F);
        solid("coal_ore", MapColor.STONE, 3.0F);
        solid("iron_ore", MapColor.STONE, 3.0F);
        solid("deepslate_iron_ore", MapColor.DEEPSLATE, 4.5F);
        solid("copper_ore", MapColor.STONE, 3.0F);
        solid("deepslate_copper_ore", MapColor.DEEPSLATE, 4.5F);
        solid("gold_ore", MapColor.STONE, 3.0F);
        solid("redstone_ore", MapColor.STONE, 3.0F);
        solid("deepslate_redstone_ore", MapColor.DEEPSLATE, 4.5F);
        solid("lapis_ore", MapColor.STONE, 3.0F);
        solid("diamond_ore", MapColor.STONE, 3.0F);
        solid("deepslate_diamond_ore", MapColor.DEEPSLATE, 4.5F);
        solid("coal_block", MapColor.COLOR_BLACK, 5.0F);
        solid("iron_block", MapColor.METAL, 5.0F);
        solid("gold_block", MapColor.GOLD, 3.0F);
        solid("copper_block", MapColor.COLOR_ORANGE, 3.0F);
        solid("cut_copper", MapColor.COLOR_ORANGE, 3.0F);
        solid("lapis_block", MapColor.LAPIS, 3.0F);
        solid("diamond_block", MapColor.DIAMOND, 5.0F);
        solid("emerald_block", MapColor.EMERALD, 5.0F);
        solid("netherite_block", MapColor.COLOR_BLACK, 50.0F);
        solid("iron_bars", MapColor.METAL, 5.0F);
        solid("chain", MapColor.METAL, 5.0F);
        solid("anvil", MapColor.METAL, 5.0F);
        solid("obsidian", MapColor.COLOR_BLACK, 50.0F);
        lit("crying_obsidian", MapColor.COLOR_BLACK, 50.0F, 10);
        solid("glass", MapColor.NONE, 0.3F);
        solid("glass_pane", MapColor.NONE, 0.3F);
        solid("tinted_glass", MapColor.COLOR_GRAY, 0.3F);
        solid("quartz_block", MapColor.QUARTZ, 0.8F);
        lit("sea_lantern", MapColor.QUARTZ, 0.3F, 15);
        solid("budding_amethyst", MapColor.COLOR_PURPLE, 1.5F);
        lit("amethyst_cluster", MapColor.COLOR_PURPLE, 1.5F, 5);
        solid("sculk", MapColor.COLOR_BLACK, 0.2F);
        lit("sculk_catalyst", MapColor.COLOR_BLACK, 3.0F, 6);
        lit("sculk_sensor", MapColor.COLOR_CYAN, 1.5F, 1);
        lit("calibrated_sculk_sensor", MapColor.COLOR_CYAN, 1.5F, 1);
        solid("sculk_shrieker", MapColor.COLOR_BLACK, 3.0F);
        solid("clay", MapColor.CLAY, 0.6F);
        solid("gravel", MapColor.STONE, 0.6F);
        solid("sand", MapColor.SAND, 0.5F);
        solid("sandstone", MapColor.SAND, 0.8F);
        solid("terracotta", MapColor.COLOR_ORANGE, 1.25F);
        solid("mud", MapColor.TERRACOTTA_CYAN, 0.5F);
        solid("packed_mud", MapColor.DIRT, 1.0F);
        solid("mud_bricks", MapColor.TERRACOTTA_LIGHT_GRAY, 1.5F);
        solid("bricks", MapColor.COLOR_RED, 2.0F);
        solid("ice", MapColor.ICE, 0.5F);
        solid("snow_block", MapColor.SNOW, 0.2F);
        solid("end_stone", MapColor.SAND, 3.0F);
        solid("end_stone_bricks", MapColor.SAND, 3.0F);
        solid("purpur_pillar", MapColor.COLOR_MAGENTA, 1.5F);
        solid("netherrack", MapColor.NETHER, 0.4F);
        solid("nether_bricks", MapColor.NETHER, 2.0F);
        lit("magma_block", MapColor.NETHER, 0.5F, 3);
        solid("soul_sand", MapColor.COLOR_BROWN, 0.5F);
        solid("soul_soil", MapColor.COLOR_BROWN, 0.5F);
        lit("glowstone", MapColor.SAND, 0.3F, 15);
        solid("basalt", MapColor.COLOR_BLACK, 1.25F);
        solid("blackstone", MapColor.COLOR_BLACK, 1.5F);
        solid("spruce_log", MapColor.PODZOL, 2.0F);
        solid("birch_log", MapColor.SAND, 2.0F);
        solid("oak_planks", MapColor.WOOD, 2.0F);
        solid("spruce_planks", MapColor.PODZOL, 2.0F);
        solid("birch_planks", MapColor.SAND, 2.0F);
        solid("dark_oak_planks", MapColor.COLOR_BROWN, 2.0F);
        solid("oak_slab", MapColor.WOOD, 2.0F);
        solid("oak_stairs", MapColor.WOOD, 2.0F);
        solid("oak_fence", MapColor.WOOD, 2.0F);
        solid("bookshelf", MapColor.WOOD, 1.5F);
        solid("crafting_table", MapColor.WOOD, 2.5F);
        solid("ladder", MapColor.NONE, 0.4F);
        solid("white_wool", MapColor.SNOW, 0.8F);
        solid("red_wool", MapColor.COLOR_RED, 0.8F);
        solid("hay_block", MapColor.COLOR_YELLOW, 0.5F);
        solid("melon", MapColor.COLOR_LIGHT_GREEN, 1.0F);
        solid("pumpkin", MapColor.COLOR_ORANGE, 1.0F);
        solid("cake", MapColor.NONE, 0.5F);
        solid("furnace", MapColor.STONE, 3.5F);
        solid("dispenser", MapColor.STONE, 3.5F);
        solid("dropper", MapColor.STONE, 3.5F);
        solid("hopper", MapColor.STONE, 3.0F);
        solid("observer", MapColor.STONE, 3.0F);
        solid("piston", MapColor.STONE, 1.5F);
        solid("sticky_piston", MapColor.STONE, 1.5F);
        solid("redstone_lamp", MapColor.NONE, 0.3F);
        solid("target", MapColor.QUARTZ, 0.5F);
        solid("lightning_rod", MapColor.COLOR_ORANGE, 3.0F);
        lit("lantern", MapColor.METAL, 3.5F, 15);
        // Torches, rails, sugar cane and kelp are plain one-state Blocks here, so rails have no
        // shape property, torches cannot hang on walls and cane and kelp never grow, unlike the
        // game.
        passable("torch", 14);
        passable("soul_torch", 10);
        passable("redstone_torch", 7);
        passable("tripwire_hook", 0);
        passable("rail", 0);
        passable("powered_rail", 0);
        passable("detector_rail", 0);
        passable("activator_rail", 0);
        passable("sugar_cane", 0);
        passable("kelp", 0);
        register("carrots", new CropBlock(Properties.of().mapColor(MapColor.PLANT).instabreak()), false);
        register("potatoes", new CropBlock(Properties.of().mapColor(MapColor.PLANT).instabreak()), false);
    }

    private Blocks() {}

    private static Block solid(String name, MapColor color, float strength) {
        return register(name, new Block(Properties.of().mapColor(color).strength(strength)), true);
    }

    private static Block lit(String name, MapColor color, float strength, int light) {
        return register(name, new Block(Properties.of().mapColor(color).strength(strength).lightLevel(s -> light)), true);
    }

    /** A small block an entity walks through (torches, rails, canes): broken at once, maybe giving light. */
    private static Block passable(String name, int light) {
        return register(name, new Block(Properties.of().noCollission().instabreak().lightLevel(s -> light)), true);
    }

    private static Block register(String name, Block block, boolean withItem) {
        // WITH_ITEMS has no counterpart in the game's Blocks, and because the block fields'
        // initializers call register, the list must be declared above them or it would still be
        // null here.
        if (withItem) WITH_ITEMS.add(block);
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
