// Stand-in for Minecraft's Stats (not the real game): only what Unique Soul calls.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = makeRegistryStatType("mined", BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = makeRegistryStatType("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = makeRegistryStatType("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_BROKEN = makeRegistryStatType("broken", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = makeRegistryStatType("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_DROPPED = makeRegistryStatType("dropped", BuiltInRegistries.ITEM);
    public static final StatType<EntityType<?>> ENTITY_KILLED = makeRegistryStatType("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = makeRegistryStatType("killed_by", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<ResourceLocation> CUSTOM = makeRegistryStatType("custom", BuiltInRegistries.CUSTOM_STAT);
    public static final ResourceLocation PLAY_TIME = makeCustomStat("play_time");
    public static final ResourceLocation ENCHANT_ITEM = makeCustomStat("enchant_item");

    static {
        // The game's other custom statistics, so that every vanilla id resolves.
        for (String name : new String[] {"leave_game", "total_world_time", "time_since_death", "time_since_rest",
                "sneak_time", "walk_one_cm", "crouch_one_cm", "sprint_one_cm", "walk_on_water_one_cm", "fall_one_cm",
                "climb_one_cm", "fly_one_cm", "walk_under_water_one_cm", "minecart_one_cm", "boat_one_cm", "pig_one_cm",
                "horse_one_cm", "aviate_one_cm", "swim_one_cm", "strider_one_cm", "jump", "drop", "damage_dealt",
                "damage_dealt_absorbed", "damage_dealt_resisted", "damage_taken", "damage_blocked_by_shield",
                "damage_absorbed", "damage_resisted", "deaths", "mob_kills", "animals_bred", "player_kills",
                "fish_caught", "talked_to_villager", "traded_with_villager", "eat_cake_slice", "fill_cauldron",
                "use_cauldron", "clean_armor", "clean_banner", "clean_shulker_box", "interact_with_brewingstand",
                "interact_with_beacon", "inspect_dropper", "inspect_hopper", "inspect_dispenser", "play_noteblock",
                "tune_noteblock", "pot_flower", "trigger_trapped_chest", "open_enderchest", "play_record",
                "interact_with_furnace", "interact_with_crafting_table", "open_chest", "sleep_in_bed",
                "open_shulker_box", "open_barrel", "interact_with_blast_furnace", "interact_with_smoker",
                "interact_with_lectern", "interact_with_campfire", "interact_with_cartography_table",
                "interact_with_loom", "interact_with_stonecutter", "bell_ring", "raid_trigger", "raid_win",
                "interact_with_anvil", "interact_with_grindstone", "target_hit", "interact_with_smithing_table"}) {
            makeCustomStat(name);
        }
    }

    private Stats() {
    }

    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, name, id);
        // No stat formatter is passed, where the game gives each custom stat a distance, time or
        // default formatter.
        CUSTOM.get(id);
        return id;
    }

    private static <T> StatType<T> makeRegistryStatType(String name, Registry<T> registry) {
        Component display = Component.translatable("stat_type.minecraft." + name);
        return Registry.register(BuiltInRegistries.STAT_TYPE, name, new StatType<>(registry, display));
    }
}
