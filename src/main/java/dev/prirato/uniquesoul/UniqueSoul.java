/*
 * Mod entry point that the NeoForge loader constructs with the mod's event bus and container. The
 * constructor sets up registries, game rules, network hooks, recipe conditions and the server,
 * common and client config files. It then attaches listeners to the mod bus and event-handler
 * instances to the game bus, and logs one line. creativeTab puts the registered items into three
 * vanilla creative tabs as each tab's contents are built.
 */
package dev.prirato.uniquesoul;

import com.mojang.logging.LogUtils;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.RecipeConditions;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.core.SoulEvents;
import dev.prirato.uniquesoul.core.SoulGameRules;
import dev.prirato.uniquesoul.net.ModNetwork;
import dev.prirato.uniquesoul.player.TrackerEvents;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.slf4j.Logger;

@Mod(UniqueSoul.MOD_ID)
public final class UniqueSoul {
    public static final String MOD_ID = "uniquesoul";

    private static final Logger LOGGER = LogUtils.getLogger();

    public UniqueSoul(IEventBus modBus, ModContainer container) {
        // Registries go onto the mod bus first, before any registry event fires, so the deferred
        // items exist by the time creativeTab calls get() on them.
        ModRegistries.register(modBus);
        SoulGameRules.init();
        ModNetwork.wireHooks();
        RecipeConditions.register(modBus);
        // Each config spec gets its own file name and type; the loader decides when each type
        // loads and where its file lives.
        container.registerConfig(ModConfig.Type.SERVER, SoulConfig.SERVER_SPEC, "uniquesoul-server.toml");
        container.registerConfig(ModConfig.Type.COMMON, SoulConfig.COMMON_SPEC, "uniquesoul-common.toml");
        container.registerConfig(ModConfig.Type.CLIENT, SoulConfig.CLIENT_SPEC, "uniquesoul-client.toml");
        modBus.addListener(ModNetwork::register);
        modBus.addListener(UniqueSoul::creativeTab);
        // These handlers are registered as instances on the game event bus rather than the mod
        // bus, so they receive in-game events, not loading events.
        NeoForge.EVENT_BUS.register(new TrackerEvents());
        NeoForge.EVENT_BUS.register(new SoulEvents());
        LOGGER.info("Unique Soul loaded: soul data, profile and the first embodiment layer are active.");
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Each tab key is checked separately, so a tab not listed here gets none of these items;
        // items appear in the order they are accepted.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModRegistries.AWAKENING_SHARD.get());
            event.accept(ModRegistries.VESSEL_SCHEMATIC.get());
            event.accept(ModRegistries.STABILIZER.get());
            event.accept(ModRegistries.KEEPER_RECORD.get());
            event.accept(ModRegistries.FACELESS_MIRROR.get());
            event.accept(ModRegistries.FIRST_NAME_NEEDLE.get());
            event.accept(ModRegistries.UNSPOKEN_BELL.get());
            event.accept(ModRegistries.LOST_STEP_COMPASS.get());
            event.accept(ModRegistries.EMPTY_CROWN.get());
            event.accept(ModRegistries.LAST_WORD_WEIGHT.get());
        }
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(ModRegistries.RESONANCE_SHARD.get());
            event.accept(ModRegistries.SYNTHETIC_CORE.get());
        }
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModRegistries.SMALL_SANCTUARY_ITEM.get());
            event.accept(ModRegistries.SYNTHESIS_VESSEL_ITEM.get());
            event.accept(ModRegistries.SANCTUARY_PEDESTAL_ITEM.get());
            event.accept(ModRegistries.PATTERN_SOCKET_ITEM.get());
            event.accept(ModRegistries.RESONANCE_OBJECT_ITEM.get());
            event.accept(ModRegistries.SIGNAL_STONE_ITEM.get());
            event.accept(ModRegistries.ARTIFACT_PLACE_ITEM.get());
        }
    }
}
