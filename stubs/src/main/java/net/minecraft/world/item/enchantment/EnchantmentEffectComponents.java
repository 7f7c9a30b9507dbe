// Stand-in for Minecraft's EnchantmentEffectComponents (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    public static final DataComponentType<Boolean> PREVENT_ARMOR_CHANGE = DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<Boolean> PREVENT_EQUIPMENT_DROP = DataComponentType.<Boolean>builder().build();

    private EnchantmentEffectComponents() {}
}
