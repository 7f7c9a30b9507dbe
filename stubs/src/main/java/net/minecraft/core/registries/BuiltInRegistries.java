// Stand-in for Minecraft's BuiltInRegistries (not the real game): only what Unique Soul calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * The game's built-in registries: real maps filled by whoever registers ({@link Registry#register}), the vanilla
 * constant classes and NeoForge's DeferredRegister alike. {@link #REGISTRY} holds them all by their key's id.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = simple(Registries.MOB_EFFECT);
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = simple(Registries.ATTRIBUTE);
    public static final Registry<ResourceLocation> CUSTOM_STAT = simple(Registries.CUSTOM_STAT);
    public static final Registry<StatType<?>> STAT_TYPE = simple(Registries.STAT_TYPE);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = simple(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = simple(Registries.ARMOR_MATERIAL);
    private static final String[] VANILLA = {
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.stats.Stats",
            "net.minecraft.world.item.ArmorMaterials",
            "net.minecraft.world.item.CreativeModeTabs"};
    private static boolean bootstrapped;

    static {
        // Runs on first use of this class; in the game Bootstrap calls it, and the registries are
        // then frozen and checked, a step absent here.
        bootStrap();
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return Registry.register(REGISTRY, key.location(), new MappedRegistry<>(key));
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultId) {
        return Registry.register(REGISTRY, key.location(), new DefaultedMappedRegistry<>(defaultId, key));
    }

    /** Loads the game's constant classes, which register the vanilla entries (as the game's Bootstrap does). */
    public static synchronized void bootStrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not part of this stand-in
            } catch (LinkageError e) {
                // The game lets a vanilla class that fails to load abort startup; here the error
                // is printed and loading goes on with the next class.
                System.err.println("[registries] cannot load " + name + ": " + e);
            }
        }
    }
}
