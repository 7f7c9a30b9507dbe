package dev.prirato.uniquesoul.embodiment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/**
 * The soul armour pieces. A marker type: {@link SoulArmor} builds, checks and upkeeps the
 * pieces, and the client draws the generated model over them.
 */
public class SoulArmorItem extends ArmorItem {

    public SoulArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Properties properties) {
        super(material, type, properties);
    }
}
