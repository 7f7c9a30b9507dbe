// Stand-in for NeoForge's ModContainer (not the real loader): only what Unique Soul calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

/** One loaded mod: its id, its own event bus and its configs. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    /** A mod with a fresh mod bus built as FML builds one (only IModBusEvent events may be posted on it). */
    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** Loads this mod's configs (all types, or the given ones) from the config folder, as FML does at start. */
    public void loadConfigs(ModConfig.Type... types) {
        List<ModConfig.Type> wanted = types.length == 0 ? List.of(ModConfig.Type.values()) : List.of(types);
        for (ModConfig config : configs) {
            if (wanted.contains(config.getType())) config.load();
        }
    }
}
