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

    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().air()), false);
    public static final Block STONE = solid("stone", MapColor.STONE, 1.5F);
    public static final Block COBBLESTONE = solid("cobblestone", MapColor.STONE, 2.0F);
    public static final Block COBBLED_DEEPSLATE = solid("cobbled_deepslate", MapColor.DEEPSLATE, 3.5F);
    public static final Block DIRT = solid("dirt", MapColor.DIRT, 0.5F);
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

    private Blocks() {}

    private static Block solid(String name, MapColor color, float strength) {
        return register(name, new Block(Properties.of().mapColor(color).strength(strength)), true);
    }

    private static Block register(String name, Block block, boolean withItem) {
        if (withItem) WITH_ITEMS.add(block);
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
