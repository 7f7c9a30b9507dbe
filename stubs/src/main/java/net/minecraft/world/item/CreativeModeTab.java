// Stand-in for Minecraft's CreativeModeTab (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final List<ItemStack> items = new ArrayList<>();

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }
    public List<ItemStack> getDisplayItems() { return items; }
}
