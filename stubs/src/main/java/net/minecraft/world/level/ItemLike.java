// Stand-in for Minecraft's ItemLike (not the real game): only what Unique Soul calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
