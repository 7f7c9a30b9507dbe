/*
 * Builds eight fixed RawData profiles, each describing one play style as stat counts, tracker
 * values and advancement ids. Each factory fills a fresh RawDataBuilder through chained calls and
 * then builds it. The two dual-class profiles first copy a finished profile with from() and then
 * add their own values on top. all() gathers every profile under its name, and RawDataBuilder adds
 * the "minecraft:" namespace to stat ids, sums repeated keys and takes play time from the custom
 * play_time stat.
 */
package dev.prirato.uniquesoul.profile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Synthetic player profiles with fixed stat volumes.
 */
public final class ReferenceProfiles {

    /**
     * Worked out as 20 hours × 3,600 seconds × 20 ticks per second; every profile sets its custom
     * play_time to this same value.
     */
    private static final long HOURS_20 = 1_440_000L; // 20h in ticks

    private ReferenceProfiles() {}

    /**
     * Returns a new LinkedHashMap on each call, so the keys iterate in the order they are put
     * below, and each call builds fresh RawData by running every factory again.
     */
    public static Map<String, RawData> all() {
        Map<String, RawData> out = new LinkedHashMap<>();
        out.put("miner", miner());
        out.put("builder", builder());
        out.put("warrior", warrior());
        out.put("farmer", farmer());
        out.put("traveler", traveler());
        out.put("everything", everything());
        out.put("builder_archer", builderArcher());
        out.put("mystic_traveler", mysticTraveler());
        return out;
    }

    /**
     * Most of the volume is mined stone and ore. The custom mob_kills of 150 equals the per-mob
     * killed counts (80 + 50 + 20), and crafted torches match used torches at 1,500. time_below_y0
     * goes into the tracker map, not the stats.
     */
    public static RawData miner() {
        RawDataBuilder b = new RawDataBuilder();
        b.stat("mined", "stone", 40_000).stat("mined", "deepslate", 15_000).stat("mined", "tuff", 2_000)
                .stat("mined", "diamond_ore", 30).stat("mined", "deepslate_diamond_ore", 40)
                .stat("mined", "iron_ore", 600).stat("mined", "coal_ore", 900)
                .stat("mined", "copper_ore", 300).stat("mined", "redstone_ore", 200)
                .stat("mined", "deepslate_iron_ore", 400).stat("mined", "gold_ore", 80)
                .stat("mined", "lapis_ore", 60)
                .stat("broken", "iron_pickaxe", 10).stat("broken", "diamond_pickaxe", 3)
                .stat("broken", "stone_pickaxe", 6)
                .stat("used", "torch", 1_500).stat("used", "cobblestone", 600)
                .stat("crafted", "torch", 1_500).stat("crafted", "iron_pickaxe", 10)
                .stat("crafted", "stone_pickaxe", 6)
                .custom("walk_one_cm", 300_000).custom("damage_taken", 3_000)
                .custom("mob_kills", 150).stat("killed", "zombie", 80)
                .stat("killed", "skeleton", 50).stat("killed", "creeper", 20)
                .tracker("time_below_y0", 400_000)
                .custom("play_time", HOURS_20);
        return b.build();
    }

    public static RawData builder() {
        RawDataBuilder b = new RawDataBuilder();
        // each block gets 90% of the previous amount, never below 400
        String[] builds = {"stone_bricks", "oak_planks", "glass", "spruce_planks", "smooth_stone",
                "bricks", "oak_stairs", "stone_brick_stairs", "oak_slab", "glass_pane", "lantern",
                "spruce_log", "white_wool", "terracotta", "polished_andesite", "deepslate_bricks",
                "oak_fence", "cobblestone_wall", "quartz_block", "sandstone", "birch_planks",
                "dark_oak_planks", "copper_block", "bookshelf", "red_wool", "chiseled_stone_bricks"};
        // Starting amount for the first block; the loop multiplies it by 9/10 with integer
        // division after each block, giving 6,000, 5,400, 4,860, 4,374, 3,936, and so on.
        long placed = 6_000;
        for (String id : builds) {
            b.stat("used", id, placed);
            // Crafted counts are half the placed count, truncated, so 4,374 placed gives 2,187
            // crafted.
            b.stat("crafted", id, placed / 2);
            placed = Math.max(400, placed * 9 / 10);
        }
        // These custom stats are added once after the loop, so they do not scale with the block
        // list.
        b.custom("interact_with_crafting_table", 800)
                .custom("interact_with_stonecutter", 300)
                .custom("interact_with_loom", 30)
                .custom("interact_with_anvil", 20)
                .custom("interact_with_smithing_table", 15)
                .stat("mined", "oak_log", 3_000)
                .stat("mined", "stone", 5_000)
                .custom("walk_one_cm", 500_000)
                .custom("play_time", HOURS_20);
        return b.build();
    }

    public static RawData warrior() {
        RawDataBuilder b = new RawDataBuilder();
        String[] mobs = {"zombie", "skeleton", "creeper", "spider", "enderman", "witch",
                "pillager", "vindicator", "blaze", "wither_skeleton", "piglin_brute", "drowned",
                "husk", "stray", "slime", "magma_cube", "ghast", "phantom", "guardian",
                "evoker", "ravager", "hoglin", "zoglin", "cave_spider", "silverfish"};
        // Kills fall by 85/100 with integer division: 400, 340, 289, 245, 208 and onward. hoglin
        // reaches exactly 10, and the floor of 10 holds zoglin, cave_spider and silverfish, whose
        // unclamped values would be 8 and below.
        long kills = 400;
        for (String mob : mobs) {
            b.stat("killed", mob, kills);
            kills = Math.max(10, kills * 85 / 100);
        }
        // dealt_melee is a tracker while damage_dealt is a custom stat, so the two land in
        // different maps of the RawData.
        b.custom("damage_dealt", 60_000)
                .custom("mob_kills", 2_500)
                .custom("player_kills", 10)
                .stat("used", "diamond_sword", 4_000)
                .stat("used", "netherite_axe", 800)
                .custom("damage_taken", 25_000)
                .custom("damage_blocked_by_shield", 5_000)
                .custom("time_since_death", 150_000)
                .tracker("dealt_melee", 50_000)
                .custom("walk_one_cm", 400_000)
                .custom("play_time", HOURS_20);
        return b.build();
    }

    public static RawData farmer() {
        RawDataBuilder b = new RawDataBuilder();
        // Volume is spread over breeding, fishing, villager and crop stats, and
        // near_villagers_or_pets is a tracker key.
        b.custom("animals_bred", 800)
                .custom("fish_caught", 400)
                .custom("talked_to_villager", 300)
                .custom("traded_with_villager", 400)
                .custom("pot_flower", 30)
                .custom("sleep_in_bed", 150)
                .stat("mined", "wheat", 5_000)
                .stat("mined", "carrots", 3_000)
                .stat("mined", "potatoes", 2_500)
                .stat("used", "bone_meal", 600)
                .stat("used", "oak_sapling", 80)
                .stat("used", "wheat_seeds", 3_000)
                .tracker("near_villagers_or_pets", 600_000)
                .custom("walk_one_cm", 400_000)
                .custom("play_time", HOURS_20);
        return b.build();
    }

    public static RawData traveler() {
        RawDataBuilder b = new RawDataBuilder();
        // Almost all of this profile is distance, held as custom "_one_cm" stats, with aviation
        // and walking the largest.
        b.custom("walk_one_cm", 30_000_000)
                .custom("sprint_one_cm", 10_000_000)
                .custom("swim_one_cm", 500_000)
                .custom("aviate_one_cm", 20_000_000)
                .custom("boat_one_cm", 3_000_000)
                .custom("horse_one_cm", 2_000_000)
                .custom("climb_one_cm", 20_000)
                .custom("play_time", HOURS_20);
        // Adds 40 distinct tracker keys, biome_0 to biome_39, each with value 1, so the breadth
        // lies in the number of keys rather than in their sum.
        for (int i = 0; i < 40; i++) {
            b.tracker("visited_biome:minecraft:biome_" + i, 1L);
        }
        for (int i = 0; i < 15; i++) {
            // Fifteen advancement ids, a0 to a14; the builder keeps them in a set, so adding the
            // same id again would not raise the count.
            b.advancement("minecraft:adventure/a" + i);
        }
        return b.build();
    }

    /** Breadth player: small amounts across many stats, large amounts nowhere. */
    public static RawData everything() {
        RawDataBuilder b = new RawDataBuilder();
        String[] minedDabble = {"stone", "oak_log", "iron_ore", "coal_ore", "wheat", "sand",
                "dirt", "gravel", "deepslate", "copper_ore", "birch_log", "ice", "snow_block",
                "carrots", "clay", "granite", "diorite", "andesite", "tuff", "redstone_ore",
                "spruce_log", "melon", "pumpkin", "sugar_cane", "kelp", "netherrack", "basalt",
                "blackstone", "glowstone", "end_stone"};
        String[] craftDabble = {"oak_planks", "torch", "stick", "crafting_table", "furnace",
                "chest", "iron_ingot", "bread", "bucket", "shield", "bow", "arrow",
                "iron_pickaxe", "stone_bricks", "glass", "ladder", "rail", "redstone",
                "repeater", "hopper", "boat", "bed", "lantern", "book", "paper", "compass",
                "map", "cake", "anvil", "piston"};
        String[] mobDabble = {"zombie", "skeleton", "creeper", "spider", "enderman", "witch",
                "drowned", "husk", "stray", "slime", "blaze", "ghast", "magma_cube", "phantom",
                "pillager", "cave_spider", "silverfish", "piglin", "hoglin", "guardian",
                "wither_skeleton", "endermite", "shulker", "vindicator", "zombie_villager"};
        // Thirty mined ids at 150 each, 4,500 in total, with no single block standing out.
        for (String id : minedDabble) {
            b.stat("mined", id, 150);
        }
        // Each of the 30 ids gets 30 crafted and 100 used.
        for (String id : craftDabble) {
            b.stat("crafted", id, 30);
            b.stat("used", id, 100);
        }
        // Twenty-five mob ids at 12 each make 300 kills, the same figure as the custom mob_kills
        // set below.
        for (String id : mobDabble) {
            b.stat("killed", id, 12);
        }
        b.custom("walk_one_cm", 1_500_000)
                .custom("sprint_one_cm", 300_000)
                .custom("swim_one_cm", 30_000)
                .custom("damage_dealt", 6_000)
                .custom("mob_kills", 300)
                .custom("damage_taken", 4_000)
                .custom("damage_blocked_by_shield", 400)
                .custom("time_since_death", 60_000)
                .custom("interact_with_crafting_table", 120)
                .custom("interact_with_stonecutter", 20)
                .custom("inspect_hopper", 15)
                .custom("play_noteblock", 10)
                .custom("minecart_one_cm", 40_000)
                .custom("animals_bred", 25)
                .custom("fish_caught", 20)
                .custom("traded_with_villager", 15)
                .custom("sleep_in_bed", 20)
                .custom("enchant_item", 12)
                .custom("interact_with_brewingstand", 20)
                .custom("open_enderchest", 8)
                .tracker("time_below_y0", 50_000)
                .tracker("time_in_dimension:minecraft:the_nether", 30_000)
                .stat("broken", "iron_pickaxe", 2)
                .custom("play_time", HOURS_20);
        // Eight biome keys, biome_0 to biome_7, are a subset of the traveler's 40.
        for (int i = 0; i < 8; i++) {
            b.tracker("visited_biome:minecraft:biome_" + i, 1L);
        }
        return b.build();
    }

    /** Dual-class player: builder plus ranged combat. */
    public static RawData builderArcher() {
        // from() copies the whole builder profile into an empty builder, and the calls below then
        // add on top of it through summing merges. damage_dealt and mob_kills are absent from
        // builder, so they end at 8,000 and 400.
        RawDataBuilder b = new RawDataBuilder().from(builder());
        b.stat("used", "bow", 3_000)
                .stat("used", "crossbow", 800)
                .tracker("dealt_ranged", 40_000)
                .custom("damage_dealt", 8_000)
                .custom("mob_kills", 400);
        return b.build();
    }

    /** Dual-class player: traveler plus mystic (enchanting and dimension sources). */
    public static RawData mysticTraveler() {
        // Starts from a full traveler copy, so play_time, the 40 biome trackers and the 15
        // adventure advancements carry over. The six end advancements below bring the total to 21.
        RawDataBuilder b = new RawDataBuilder().from(traveler());
        b.custom("enchant_item", 300)
                .custom("interact_with_brewingstand", 400)
                .custom("interact_with_beacon", 20)
                .custom("interact_with_lectern", 60)
                .custom("open_enderchest", 200)
                .tracker("time_in_dimension:minecraft:the_nether", 400_000)
                .tracker("time_in_dimension:minecraft:the_end", 300_000);
        for (int i = 0; i < 6; i++) {
            b.advancement("minecraft:end/e" + i);
        }
        return b.build();
    }

    /**
     * Collects values in mutable maps until build(). stat and tracker sum repeated keys,
     * advancement keeps each id once, and moment sums its counts per id.
     */
    public static final class RawDataBuilder {
        private final Map<String, Map<String, Long>> stats = new HashMap<>();
        private final Map<String, Long> trackers = new HashMap<>();
        private final Set<String> advancements = new HashSet<>();
        private final Map<String, Integer> moments = new HashMap<>();

        /**
         * Each stat type gets its own inner map here, so later merges change this builder's maps
         * and not the ones held by the source RawData. putAll overwrites rather than sums, so a
         * value already in the builder under the same key is replaced; calling it first on an
         * empty builder, as the dual profiles do, avoids that.
         */
        public RawDataBuilder from(RawData raw) {
            raw.stats().forEach((k, v) -> stats.computeIfAbsent(k, x -> new HashMap<>()).putAll(v));
            trackers.putAll(raw.trackers());
            advancements.addAll(raw.advancements());
            moments.putAll(raw.moments());
            return this;
        }

        public RawDataBuilder stat(String type, String id, long value) {
            // Bare ids get the default namespace ("stone" becomes "minecraft:stone"), while ids
            // that already contain a colon stay as they are. The stat type itself is never
            // prefixed.
            String prefixed = id.contains(":") ? id : "minecraft:" + id;
            // Repeated calls accumulate, so stat("used", "torch", 1500) twice stores 3,000.
            stats.computeIfAbsent(type, k -> new HashMap<>()).merge(prefixed, value, Long::sum);
            return this;
        }

        public RawDataBuilder custom(String id, long value) {
            // Stored under the "custom" type, so custom("play_time", …) becomes
            // minecraft:play_time, the key that build() reads.
            return stat("custom", id, value);
        }

        public RawDataBuilder tracker(String key, long value) {
            // Tracker keys are stored exactly as given, with no namespace, and repeated keys are
            // summed.
            trackers.merge(key, value, Long::sum);
            return this;
        }

        public RawDataBuilder advancement(String id) {
            advancements.add(id);
            return this;
        }

        public RawDataBuilder moment(String id, int count) {
            // Counts are ints, unlike the long stat and tracker values, and are summed per id.
            moments.merge(id, count, Integer::sum);
            return this;
        }

        public RawData build() {
            // A profile without a custom play_time gets 0. Defaulting to Map.of() keeps the lookup
            // from failing when no custom stat was ever added.
            long play = stats.getOrDefault("custom", Map.of()).getOrDefault("minecraft:play_time", 0L);
            return new RawData(stats, trackers, advancements, moments, play);
        }
    }
}
