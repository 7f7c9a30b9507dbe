// Stand-in for Minecraft's DefaultedRegistry (not the real game): only what Unique Soul calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
