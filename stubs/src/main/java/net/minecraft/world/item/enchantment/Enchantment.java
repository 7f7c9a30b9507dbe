// Stand-in for Minecraft's Enchantment (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

/** An enchantment: its name, max level and the effect components it carries. */
public record Enchantment(Component description, int maxLevel, Set<DataComponentType<?>> effects) {
    public boolean hasEffect(DataComponentType<?> type) { return effects.contains(type); }
    public int getMaxLevel() { return maxLevel; }
}
