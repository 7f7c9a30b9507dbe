// Stand-in for NeoForge's DeferredHolder (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value registered later: bound when its RegisterEvent fires; get() before that throws as NeoForge's does. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;
    private Holder<R> registered;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Binds the value; {@code registryHolder} (the game registry's holder, or null) answers tag questions. */
    void bind(T newValue, Holder<R> registryHolder) {
        this.value = newValue;
        this.registered = registryHolder;
    }

    @Override
    public T get() {
        // Only bind sets the value. NeoForge's holder instead looks its key up in the registry
        // when asked, so an entry registered without bind stays unbound here.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(value);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean isBound() {
        return value != null;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> resourceKey) {
        return resourceKey == key || resourceKey.equals(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        // When bind got no registry holder, tag checks are false and tags() is empty even after
        // binding.
        return registered != null && registered.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return registered == null ? Stream.empty() : registered.tags();
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
