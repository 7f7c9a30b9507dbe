// Stand-in for Minecraft's DefaultedMappedRegistry (not the real game): only what Unique Soul calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Unknown ids give the default entry (air, pig...), unknown values give the default id, as in the game. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public T get(ResourceKey<T> key) {
        T value = key == null ? null : super.get(key);
        return value == null ? super.get(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? super.get(defaultKey) : value;
    }
}
