// Stand-in for Minecraft's Pig (not the real game): the entity type registry's default entry.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return "minecraft:carrot".equals(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))); }
}
