// Stand-in for Minecraft's Advancement (not the real game): only what Unique Soul calls.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its parent and the criteria that complete it (all of them). */
public record Advancement(Optional<ResourceLocation> parent, List<String> criteria) {
}
