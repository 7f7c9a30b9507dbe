/*
 * Declares every deferred register the mod uses and the entries placed in them: soul armour and
 * its material, structure blocks and their items, world and artifact items, a per-player
 * attachment copied on death, a particle, an item data component, the embodiment entity and a
 * structure placement type. Static initializers run top to bottom, so each register field must sit
 * above the first entry that registers into it. Holders stay empty until NeoForge fires
 * registration for their registry, and that only happens once register(IEventBus) has attached the
 * register to the mod bus.
 */
package dev.prirato.uniquesoul.core;

import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.SoulArmorItem;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.item.AwakeningShardItem;
import dev.prirato.uniquesoul.item.SoulItem;
import dev.prirato.uniquesoul.item.SoulItemData;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.world.Artifact;
import dev.prirato.uniquesoul.world.ArtifactItem;
import dev.prirato.uniquesoul.world.RaritySpreadPlacement;
import dev.prirato.uniquesoul.world.WorldBlocks;
import dev.prirato.uniquesoul.world.WorldItem;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * All of the mod's NeoForge registers in one place.
 */
public final class ModRegistries {

    /**
     * Private because the class only holds static registers and holders and is never instantiated.
     */
    private ModRegistries() {
    }

    // ---- Attachment types ----

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "uniquesoul");

    // ---- Items ----

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("uniquesoul");

    // ---- Entities ----

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "uniquesoul");

    // ---- Particles ----

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "uniquesoul");

    // ---- Data Components ----

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "uniquesoul");

    // ---- Blocks ----

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("uniquesoul");

    // ---- Armor materials ----

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "uniquesoul");

    /**
     * The soul's armour material: no enchantability, no repair
     * ingredient, toughness 1, no knockback resistance.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SOUL_ARMOR =
            ARMOR_MATERIALS.register("soul", () -> new ArmorMaterial(Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                // Defense points per slot; the four soul pieces give 2 + 5 + 6 + 2 = 15 for a full
                // set, and each piece also carries the material's toughness of 1.
                map.put(ArmorItem.Type.BOOTS, 2);
                map.put(ArmorItem.Type.LEGGINGS, 5);
                map.put(ArmorItem.Type.CHESTPLATE, 6);
                map.put(ArmorItem.Type.HELMET, 2);
                map.put(ArmorItem.Type.BODY, 5);
            }), 0, SoundEvents.ARMOR_EQUIP_CHAIN, () -> Ingredient.EMPTY,
                    // a dyeable base layer plus an undyed "_overlay" layer
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("uniquesoul", "soul"), "",
                            true), new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("uniquesoul", "soul"),
                            "_overlay", false)),
                    1.0F, 0.0F));

    /** The four pieces of that armour. Repairable by nothing. */
    public static final DeferredItem<SoulArmorItem> SOUL_HELMET = soulArmor("soul_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<SoulArmorItem> SOUL_CHESTPLATE = soulArmor("soul_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SoulArmorItem> SOUL_LEGGINGS = soulArmor("soul_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SoulArmorItem> SOUL_BOOTS = soulArmor("soul_boots", ArmorItem.Type.BOOTS);

    /**
     * Every piece wraps the same SOUL_ARMOR holder; the supplier reads that field only when item
     * registration runs, after class initialization has assigned it, so declaring SOUL_ARMOR above
     * is enough.
     */
    private static DeferredItem<SoulArmorItem> soulArmor(String name, ArmorItem.Type type) {
        // Durability is the slot's base value from ArmorItem.Type multiplied by 15, so the four
        // pieces get different maximum durability from one shared multiplier; a stack size of 1
        // keeps each piece's damage on its own stack.
        return ITEMS.register(name, () -> new SoulArmorItem(SOUL_ARMOR, type,
                new Item.Properties()
                        .stacksTo(1)
                        .durability(type.getDurability(15))
                        .rarity(Rarity.RARE)));
    }

    /** Per-player soul state, kept across death. */
    public static final Supplier<AttachmentType<SoulData>> SOUL_DATA =
            ATTACHMENTS.register("soul_data", () -> AttachmentType.serializable(SoulData::new)
                    .copyOnDeath()
                    .build());

    // ---- Blocks ----

    /** Unbreakable, loot-less stone for generated structures. */
    private static BlockBehaviour.Properties structureBlock(MapColor color, int light) {
        // A destroy time of -1 is what makes the block unbreakable in survival, and resistance
        // 3600000 keeps explosions from removing it. The light lambda ignores the state, so every
        // state of a block built from these properties glows at the one level given, and 0 means
        // no light.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .lightLevel(state -> light)
                .sound(SoundType.TUFF);
    }

    /**
     * RoleBlock backs three blocks here, told apart by the Role constant and shape passed in; this
     * one takes cyan structure properties with light 6.
     */
    public static final DeferredBlock<WorldBlocks.RoleBlock> RESONANCE_OBJECT =
            BLOCKS.register("resonance_object", () -> new WorldBlocks.RoleBlock(
                    structureBlock(MapColor.COLOR_CYAN, 6), WorldBlocks.Role.RESONANCE_OBJECT,
                    WorldBlocks.box(3, 0, 3, 13, 14, 13)));

    /**
     * The socket takes only the structure properties at light 3, with no role or shape argument.
     */
    public static final DeferredBlock<WorldBlocks.SocketBlock> PATTERN_SOCKET =
            BLOCKS.register("pattern_socket", () -> new WorldBlocks.SocketBlock(
                    structureBlock(MapColor.TERRACOTTA_CYAN, 3)));

    /**
     * Deepslate-coloured structure properties at light 5, with the same shape arguments as the
     * small sanctuary.
     */
    public static final DeferredBlock<WorldBlocks.RoleBlock> SANCTUARY_PEDESTAL =
            BLOCKS.register("sanctuary_pedestal", () -> new WorldBlocks.RoleBlock(
                    structureBlock(MapColor.DEEPSLATE, 5), WorldBlocks.Role.PEDESTAL,
                    WorldBlocks.box(1, 0, 1, 15, 12, 15)));

    /**
     * Orange structure properties at light 4, so it glows less than the resonance object but more
     * than the socket.
     */
    public static final DeferredBlock<WorldBlocks.SignalBlock> SIGNAL_STONE =
            BLOCKS.register("signal_stone", () -> new WorldBlocks.SignalBlock(
                    structureBlock(MapColor.COLOR_ORANGE, 4),
                    WorldBlocks.box(2, 0, 2, 14, 16, 14)));

    /** Where artifacts rest in generated structures. */
    public static final DeferredBlock<WorldBlocks.ArtifactPlaceBlock> ARTIFACT_PLACE =
            BLOCKS.register("artifact_place", () -> new WorldBlocks.ArtifactPlaceBlock(
                    structureBlock(MapColor.COLOR_GRAY, 0),
                    WorldBlocks.box(2, 0, 2, 14, 10, 14)));

    /** A breakable, player-placeable sanctuary. */
    public static final DeferredBlock<WorldBlocks.RoleBlock> SMALL_SANCTUARY =
            BLOCKS.register("small_sanctuary", () -> new WorldBlocks.RoleBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                            .strength(2.0F, 6.0F).requiresCorrectToolForDrops().lightLevel(state -> 4)
                            .sound(SoundType.TUFF),
                    WorldBlocks.Role.SMALL_SANCTUARY, WorldBlocks.box(1, 0, 1, 15, 12, 15)));

    /**
     * Unlike the structure blocks, the vessel can be mined, with strength 3 and resistance 6, and
     * needs the correct tool to drop. noOcclusion stops it from hiding the faces of neighbouring
     * blocks, which matters for any shape that does not fill the whole cube.
     */
    public static final DeferredBlock<WorldBlocks.VesselBlock> SYNTHESIS_VESSEL =
            BLOCKS.register("synthesis_vessel", () -> new WorldBlocks.VesselBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE).strength(3.0F, 6.0F).requiresCorrectToolForDrops()
                    .lightLevel(state -> 5).noOcclusion().sound(SoundType.COPPER)));

    // ---- Items ----

    public static final DeferredItem<WorldItem> RESONANCE_SHARD =
            ITEMS.register("resonance_shard", () -> new WorldItem(new Item.Properties(), WorldItem.Kind.MATERIAL));
    /**
     * One WorldItem class backs the five world items, told apart by the Kind passed in. Stack
     * limits differ: materials use the default, the schematic 1, and stabilizers and records 16.
     */
    public static final DeferredItem<WorldItem> SYNTHETIC_CORE =
            ITEMS.register("synthetic_core", () -> new WorldItem(new Item.Properties().rarity(Rarity.UNCOMMON),
                    WorldItem.Kind.MATERIAL));

    public static final DeferredItem<WorldItem> VESSEL_SCHEMATIC =
            ITEMS.register("vessel_schematic", () -> new WorldItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON),
                    WorldItem.Kind.SCHEMATIC));
    public static final DeferredItem<WorldItem> STABILIZER =
            ITEMS.register("stabilizer", () -> new WorldItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE),
                    WorldItem.Kind.STABILIZER));
    /**
     * Records are the only non-material world item left at default rarity.
     */
    public static final DeferredItem<WorldItem> KEEPER_RECORD =
            ITEMS.register("keeper_record", () -> new WorldItem(new Item.Properties().stacksTo(16), WorldItem.Kind.RECORD));

    /**
     * All six artifacts share the same properties (one per stack, fire resistant, epic) and differ
     * only in the Artifact constant handed to ArtifactItem.
     */
    public static final DeferredItem<ArtifactItem> FACELESS_MIRROR =
            ITEMS.register("faceless_mirror", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.MIRROR));

    public static final DeferredItem<ArtifactItem> FIRST_NAME_NEEDLE =
            ITEMS.register("first_name_needle", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.NEEDLE));
    public static final DeferredItem<ArtifactItem> UNSPOKEN_BELL =
            ITEMS.register("unspoken_bell", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.BELL));
    public static final DeferredItem<ArtifactItem> LOST_STEP_COMPASS =
            ITEMS.register("lost_step_compass", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.COMPASS));
    public static final DeferredItem<ArtifactItem> EMPTY_CROWN =
            ITEMS.register("empty_crown", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.CROWN));
    public static final DeferredItem<ArtifactItem> LAST_WORD_WEIGHT =
            ITEMS.register("last_word_weight", () -> new ArtifactItem(new Item.Properties().stacksTo(1)
                    .fireResistant().rarity(Rarity.EPIC), Artifact.WEIGHT));

    public static final DeferredItem<AwakeningShardItem> AWAKENING_SHARD =
            ITEMS.register("awakening_shard", () -> new AwakeningShardItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * Registered under the id embodiment_item rather than the field's name, so anything that looks
     * this item up by id must use embodiment_item.
     */
    public static final DeferredItem<SoulItem> SOUL_ITEM =
            ITEMS.register("embodiment_item", () -> new SoulItem(new Item.Properties().stacksTo(1)
                    .rarity(Rarity.EPIC).fireResistant()));

    /**
     * registerSimpleBlockItem registers a plain BlockItem under the block's own name, so each
     * block above, including the unbreakable structure blocks, also exists as an item.
     */
    public static final DeferredItem<BlockItem> RESONANCE_OBJECT_ITEM =
            ITEMS.registerSimpleBlockItem(RESONANCE_OBJECT);

    public static final DeferredItem<BlockItem> PATTERN_SOCKET_ITEM =
            ITEMS.registerSimpleBlockItem(PATTERN_SOCKET);

    public static final DeferredItem<BlockItem> SANCTUARY_PEDESTAL_ITEM =
            ITEMS.registerSimpleBlockItem(SANCTUARY_PEDESTAL);

    public static final DeferredItem<BlockItem> SIGNAL_STONE_ITEM =
            ITEMS.registerSimpleBlockItem(SIGNAL_STONE);

    public static final DeferredItem<BlockItem> ARTIFACT_PLACE_ITEM =
            ITEMS.registerSimpleBlockItem(ARTIFACT_PLACE);

    public static final DeferredItem<BlockItem> SMALL_SANCTUARY_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_SANCTUARY);

    public static final DeferredItem<BlockItem> SYNTHESIS_VESSEL_ITEM =
            ITEMS.registerSimpleBlockItem(SYNTHESIS_VESSEL);

    // ---- Particles ----

    public static final DeferredHolder<ParticleType<?>, SoulParticleOptions.Type> SOUL_PARTICLE =
            PARTICLES.register("soul", SoulParticleOptions.Type::new);

    // ---- Data Components ----

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SoulItemData>> SOUL_ITEM_DATA =
            COMPONENTS.registerComponentType("soul_item", b -> b
                    .persistent(SoulItemData.CODEC)
                    .networkSynchronized(SoulItemData.STREAM_CODEC));

    // ---- Entities ----

    public static final DeferredHolder<EntityType<?>, EntityType<EmbodimentEntity>> EMBODIMENT =
            ENTITIES.register("embodiment", () -> EntityType.Builder.of(EmbodimentEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.6F)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("uniquesoul:embodiment"));

    /**
     * Attaches every register to the mod event bus; a register missing from this list never adds
     * its entries, and its holders stay unbound. Referencing PLACEMENTS, which is declared below,
     * is fine because class initialization completes before this method can run.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        BLOCKS.register(modBus);
        ARMOR_MATERIALS.register(modBus);
        PLACEMENTS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        PARTICLES.register(modBus);
        COMPONENTS.register(modBus);
    }

    // ---- Structure placements ----

    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "uniquesoul");

    /**
     * The outer lambda is the supplier the register calls. The inner lambda implements
     * StructurePlacementType, whose single method returns the codec that reads rarity_spread
     * placements from data.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<RaritySpreadPlacement>>
            RARITY_SPREAD = PLACEMENTS.register("rarity_spread", () -> () -> RaritySpreadPlacement.CODEC);

}
