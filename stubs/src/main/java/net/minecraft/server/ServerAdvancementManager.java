// Stand-in for Minecraft's ServerAdvancementManager (not the real game): only what Unique Soul calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    /** Stand-in: the host declares the advancements a world knows. */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
