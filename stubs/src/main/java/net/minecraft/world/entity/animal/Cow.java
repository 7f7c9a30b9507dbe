// Stand-in for Minecraft's Cow (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(10.0);
        setHealth(getMaxHealth());
    }

    @Override
    public boolean isFood(ItemStack stack) { return "minecraft:wheat".equals(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))); }
}
