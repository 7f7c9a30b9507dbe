// Stand-in for NeoForge's RegisterEvent (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired on the mod bus once per registry. The start posts one per registry key (see {@link #postAll}); each
 * DeferredRegister for that key then creates its entries, puts them in {@link #getRegistry()} (when the start
 * gave one) and binds its holders.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private static final List<String> ORDER = List.of("neoforge:attachment_types", "neoforge:condition_codecs",
            "minecraft:data_component_type", "minecraft:block", "minecraft:sound_event", "minecraft:armor_material",
            "minecraft:mob_effect", "minecraft:particle_type", "minecraft:entity_type");

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** The game registry for the key, or null for registries the stand-in keeps only in the holders. */
    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Creates the value and puts it in this event's registry under the id. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> valueSupplier) {
        if (key.equals(registryKey)) put(id, valueSupplier.get());
    }

    /** Puts the value in the registry (when there is one) and gives the registry's holder for it, else null. */
    @SuppressWarnings("unchecked")
    <T> Holder<T> put(ResourceLocation id, T value) {
        return registry == null ? null : Registry.registerForHolder((Registry<T>) registry, id, value);
    }

    /** {@link #postAll(IEventBus, Function)} with the registries of BuiltInRegistries.REGISTRY (NeoForge's included). */
    public static void postAll(IEventBus modBus) {
        java.util.Objects.requireNonNull(NeoForgeRegistries.ATTACHMENT_TYPES); // lists NeoForge's registries
        postAll(modBus, key -> BuiltInRegistries.REGISTRY.get(key.location()));
    }

    /**
     * Posts a RegisterEvent on the mod bus for every registry key used by a DeferredRegister, in the game's order
     * (blocks before items, item parts before items...). {@code registries} maps a key to the game registry
     * (e.g. BuiltInRegistries.ITEM for Registries.ITEM) or null.
     */
    public static void postAll(IEventBus modBus, Function<ResourceKey<? extends Registry<?>>, Registry<?>> registries) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(DeferredRegister.registryKeys());
        keys.sort(Comparator.comparingInt(RegisterEvent::rank));
        for (ResourceKey<? extends Registry<?>> key : keys) {
            modBus.post(new RegisterEvent(key, registries.apply(key)));
        }
    }

    private static int rank(ResourceKey<? extends Registry<?>> key) {
        String id = key.location().toString();
        if (id.equals("minecraft:item")) return ORDER.size() + 1;
        int i = ORDER.indexOf(id);
        return i < 0 ? ORDER.size() : i;
    }
}
