// Stand-in for Minecraft's IoSupplier (not the real game): only what Unique Soul calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
