// Stand-in for Minecraft's Equipable (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();
}
