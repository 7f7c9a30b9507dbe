// Stand-in for Minecraft's WritableRegistry (not the real game): only what Unique Soul calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    default Holder.Reference<T> register(ResourceLocation id, T value) {
        return register(ResourceKey.create(key(), id), value);
    }

    boolean isEmpty();
}
