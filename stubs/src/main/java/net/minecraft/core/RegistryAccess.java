// Stand-in for Minecraft's RegistryAccess (not the real game): only what Unique Soul calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * The registries held by the given registry of registries. A registry it does not hold yet (the game's
     * data-driven ones: structures, biomes, enchantments...) is created empty on first ask and added to it,
     * so the host can fill it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                synchronized (root) {
                    Registry<?> found = root.get(key.location());
                    if (found == null && root instanceof WritableRegistry w) {
                        found = new MappedRegistry<>((ResourceKey) key);
                        w.register(key.location(), found);
                    }
                    return Optional.ofNullable((Registry<E>) found);
                }
            }

            @Override
            public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                return root.stream().map(r -> (ResourceKey<? extends Registry<?>>) r.key());
            }
        };
    }
}
