// Stand-in for Minecraft's Enchantments (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    private Enchantments() {}

    /** The vanilla entries, for whoever fills the enchantment registry (as the game's data-driven bootstrap does). */
    public static Map<ResourceKey<Enchantment>, Enchantment> bootstrap() {
        Map<ResourceKey<Enchantment>, Enchantment> m = new LinkedHashMap<>();
        m.put(BINDING_CURSE, new Enchantment(Component.translatable("enchantment.minecraft.binding_curse"), 1,
                Set.of(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)));
        m.put(VANISHING_CURSE, new Enchantment(Component.translatable("enchantment.minecraft.vanishing_curse"), 1,
                Set.of(EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)));
        return m;
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
