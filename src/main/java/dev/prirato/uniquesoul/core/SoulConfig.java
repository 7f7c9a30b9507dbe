/*
 * Declares the NeoForge config specs and their typed handles, built once in a static initializer
 * from three separate builders. The server spec groups its keys into the soul, embodiment, growth,
 * catalog and world sections with push/pop pairs. The common and client specs put their keys at
 * the root. Each handle belongs to exactly one spec and is read through that handle by the rest of
 * the mod.
 */
package dev.prirato.uniquesoul.core;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server, common and client config values. */
public final class SoulConfig {

    /** Screen side of the ability HUD. */
    public enum HudSide { LEFT, RIGHT }

    /**
     * One spec per config side; each is built from its own builder, so it holds only the handles
     * defined on that builder.
     */
    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    /**
     * Every handle is final and assigned exactly once in the static block below, so all of them
     * exist as soon as the class is loaded.
     */
    public static final ModConfigSpec.DoubleValue INNATE_DEVIATION_CHANCE;
    public static final ModConfigSpec.BooleanValue USE_PREEXISTING_STATS;
    public static final ModConfigSpec.IntValue TRACKER_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue SNAPSHOT_INTERVAL_MINUTES;
    public static final ModConfigSpec.BooleanValue ALLOW_CUSTOM_NAMES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NAME_BLOCKLIST;
    public static final ModConfigSpec.IntValue EMBODIMENT_MAX_DISTANCE;
    public static final ModConfigSpec.BooleanValue TEMPORARY_BLOCKS_ENABLED;
    public static final ModConfigSpec.IntValue MASTERY_USES;
    public static final ModConfigSpec.IntValue MASTERY_SITUATIONS;
    public static final ModConfigSpec.IntValue MASTERY_MOMENTS;
    public static final ModConfigSpec.DoubleValue AWARENESS_HOURS;
    public static final ModConfigSpec.IntValue AWARENESS_MOMENTS;
    public static final ModConfigSpec.BooleanValue OVERSTRAIN_ENABLED;
    public static final ModConfigSpec.DoubleValue OVERSTRAIN_FRACTURE_CHANCE;
    public static final ModConfigSpec.IntValue CONSENT_TIMEOUT_SECONDS;
    public static final ModConfigSpec.BooleanValue DEBUG_MIRROR_ACCESS;
    public static final ModConfigSpec.IntValue SWARM_UNITS_PER_OWNER_MAX;
    public static final ModConfigSpec.IntValue SWARM_UNITS_PER_SERVER_MAX;
    public static final ModConfigSpec.IntValue MATERIAL_UNLOCK_COUNT;
    public static final ModConfigSpec.BooleanValue FORM_REAWAKENING_ENABLED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_CUSTOM_MATERIALS;
    public static final ModConfigSpec.DoubleValue STRUCTURE_RARITY_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue SMALL_SANCTUARY_ENABLED;
    public static final ModConfigSpec.IntValue SUPPRESSION_DURATION_MINUTES;
    public static final ModConfigSpec.DoubleValue SYNTHESIS_FAILURE_MATERIAL_LOSS;
    public static final ModConfigSpec.BooleanValue AWAKENING_ITEM_RECIPE;
    public static final ModConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ModConfigSpec.EnumValue<HudSide> HUD_SIDE;
    public static final ModConfigSpec.IntValue HUD_OFFSET;
    public static final ModConfigSpec.BooleanValue SHOW_OWN_NAME;
    public static final ModConfigSpec.BooleanValue SHOW_OTHER_NAMES;

    static {
        // Every key from here to the build call below goes into the server spec.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push opens a section, so the following keys are nested under it. Each push is closed by
        // the matching pop before the next section starts; a missing pop would nest the next
        // section inside this one.
        b.push("soul");
        INNATE_DEVIATION_CHANCE = b.comment("Chance that a new core carries an innate deviation (its kind is chosen in layer 2).").defineInRange("innate_deviation_chance", 0.15, 0.0, 1.0);
        USE_PREEXISTING_STATS = b.comment("Count vanilla statistics gathered before the core was created.").define("use_preexisting_stats", true);
        // The range is in game ticks; at the standard 20 ticks per second, 20 to 1200 is 1 to 60
        // seconds, and the default of 100 is 5 seconds.
        TRACKER_INTERVAL_TICKS = b.comment("How often position trackers are polled, in ticks.").defineInRange("tracker_interval_ticks", 100, 20, 1200);
        // The upper bound of 1440 minutes equals 24 hours of play time.
        SNAPSHOT_INTERVAL_MINUTES = b.comment("Profile snapshot interval in minutes of play time.").defineInRange("snapshot_interval_minutes", 30, 1, 1440);
        b.pop();

        b.push("embodiment");
        ALLOW_CUSTOM_NAMES = b.comment("Allow players to give their embodiment and abilities their own names.").define("allow_custom_names", true);
        // The empty default blocks no names. The supplier gives the value for a newly added entry,
        // and the predicate accepts only string entries.
        NAME_BLOCKLIST = b.comment("Regular expressions; a custom name matching any of them is rejected.").defineListAllowEmpty("name_blocklist", List.of(), () -> "", o -> o instanceof String);
        EMBODIMENT_MAX_DISTANCE = b.comment("The embodiment is recalled beyond this distance from its owner.").defineInRange("embodiment_max_distance", 48, 8, 128);
        TEMPORARY_BLOCKS_ENABLED = b.comment("Allow abilities to place temporary blocks.").define("temporary_blocks_enabled", true);
        b.pop();

        b.push("growth");
        MASTERY_USES = b.comment("Mastery: uses of the main ability.").defineInRange("mastery_uses", 30, 1, 10000);
        MASTERY_SITUATIONS = b.comment("Mastery: different situations (target type, biome category, mode).").defineInRange("mastery_situations", 3, 1, 100);
        MASTERY_MOMENTS = b.comment("Mastery: moments recorded after awakening.").defineInRange("mastery_moments", 1, 0, 100);
        AWARENESS_HOURS = b.comment("Awareness: hours of play after awakening.").defineInRange("awareness_hours", 10.0, 0.0, 1000.0);
        AWARENESS_MOMENTS = b.comment("Awareness: moments recorded after awakening.").defineInRange("awareness_moments", 3, 0, 100);
        OVERSTRAIN_ENABLED = b.comment("Allow Ultimates over the edge of Load (up to 130).").define("overstrain_enabled", true);
        OVERSTRAIN_FRACTURE_CHANCE = b.comment("Chance of the Fracture deviation per overstrained use.").defineInRange("overstrain_fracture_chance", 0.10, 0.0, 1.0);
        CONSENT_TIMEOUT_SECONDS = b.comment("An unanswered consent invitation is a refusal after this many seconds.").defineInRange("consent_timeout_seconds", 30, 5, 600);
        DEBUG_MIRROR_ACCESS = b.comment("Let every player open their own Imprint without the Faceless Mirror (for servers that skip artefacts).").define("debug_mirror_access", false);
        b.pop();

        b.push("catalog");
        // The range tops out at 6, so the default is also the largest value allowed.
        SWARM_UNITS_PER_OWNER_MAX = b.comment("Most swarm units one owner may field at once.").defineInRange("swarm_units_per_owner_max", 6, 1, 6);
        SWARM_UNITS_PER_SERVER_MAX = b.comment("Most embodiment entities (all swarm units) on the server at once.").defineInRange("swarm_units_per_server_max", 120, 1, 2000);
        MATERIAL_UNLOCK_COUNT = b.comment("A block becomes an appearance material after this many were mined or placed.").defineInRange("material_unlock_count", 256, 1, 100000);
        FORM_REAWAKENING_ENABLED = b.comment("Offer the second awakening of the form when recent play keeps pointing to another form.").define("form_reawakening_enabled", true);
        // The default list holds only the wildcard entry, and a newly added entry also starts as
        // the wildcard.
        ALLOWED_CUSTOM_MATERIALS = b.comment("Material classes players may choose in the appearance editor; \"*\" allows every class.").defineListAllowEmpty("allowed_custom_materials", List.of("*"), () -> "*", o -> o instanceof String);
        b.pop();

        b.push("world");
        // The lower bound of 1.0 keeps out values below 1. At 1.0, by the comment's rule, every
        // candidate place is kept, since N is 1.
        STRUCTURE_RARITY_MULTIPLIER = b.comment("Above 1, structures of the soul are rarer: only 1 in N candidate places is kept.").defineInRange("structure_rarity_multiplier", 1.0, 1.0, 50.0);
        SMALL_SANCTUARY_ENABLED = b.comment("The craftable Small Sanctuary for worlds without new chunks.").define("small_sanctuary_enabled", true);
        SUPPRESSION_DURATION_MINUTES = b.comment("How long a Stabilizer suppresses a Deviation, in minutes of game time.").defineInRange("suppression_duration_minutes", 20, 1, 1440);
        SYNTHESIS_FAILURE_MATERIAL_LOSS = b.comment("Share of the vessel materials lost when a synthesis fails.").defineInRange("synthesis_failure_material_loss", 0.5, 0.0, 1.0);
        b.pop();

        // Built only after the last pop, so every section is closed before the spec is fixed.
        SERVER_SPEC = b.build();

        // A fresh builder, so the common spec holds only this single root-level key and none of
        // the server sections.
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        AWAKENING_ITEM_RECIPE = common.comment("Enable the crafting recipe of the temporary Awakening Shard.").define("awakening_item_recipe", false);
        COMMON_SPEC = common.build();

        // The client builder never pushes a section, so all five client keys sit at the root of
        // the client file.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        HUD_SIDE = c.comment("Screen side of the ability HUD.").defineEnum("hud_side", HudSide.LEFT);
        HUD_OFFSET = c.comment("Vertical offset of the ability HUD in GUI pixels.").defineInRange("hud_offset", 0, -200, 200);
        // These two keys are defined without a comment, so the generated file shows no description
        // for them.
        SHOW_OWN_NAME = c.define("show_own_embodiment_name", true);
        SHOW_OTHER_NAMES = c.define("show_other_embodiment_names", true);
        REDUCED_MOTION = c.comment("Reduced motion: no inertia and no animated rebuilds in the Imprint view.").define("reduced_motion", false);
        CLIENT_SPEC = c.build();
    }

    /**
     * The private constructor blocks instances; the class is used only through its static fields.
     */
    private SoulConfig() {}
}
