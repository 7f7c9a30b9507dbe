// Stand-in for Minecraft's EntityType (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = register("pig",
            Builder.of(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> ITEM_FRAME = register("item_frame",
            Builder.<net.minecraft.world.entity.decoration.ItemFrame>of(net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave().noSummon());

    // The mobs Unique Soul names only by id (its data and its reference profiles): the bosses and the zombie kinds as
    // their stand-in classes, the others plain monsters of their size.
    static {
        register("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F).fireImmune());
        register("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).fireImmune());
        register("husk", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("drowned", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        register("zombie_villager", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
        monster("skeleton", 0.6F, 1.99F, false);
        monster("stray", 0.6F, 1.99F, false);
        monster("wither_skeleton", 0.7F, 2.4F, true);
        monster("creeper", 0.6F, 1.7F, false);
        monster("spider", 1.4F, 0.9F, false);
        monster("cave_spider", 0.7F, 0.5F, false);
        monster("enderman", 0.6F, 2.9F, false);
        monster("endermite", 0.4F, 0.3F, false);
        monster("silverfish", 0.4F, 0.3F, false);
        monster("shulker", 1.0F, 1.0F, true);
        monster("witch", 0.6F, 1.95F, false);
        monster("pillager", 0.6F, 1.95F, false);
        monster("vindicator", 0.6F, 1.95F, false);
        monster("evoker", 0.6F, 1.95F, false);
        monster("ravager", 1.95F, 2.2F, false);
        monster("blaze", 0.6F, 1.8F, true);
        monster("ghast", 4.0F, 4.0F, true);
        monster("magma_cube", 0.52F, 0.52F, true);
        monster("slime", 0.52F, 0.52F, false);
        monster("phantom", 0.9F, 0.5F, false);
        monster("guardian", 0.85F, 0.85F, false);
        monster("elder_guardian", 1.9975F, 1.9975F, false);
        monster("piglin", 0.6F, 1.95F, false);
        monster("piglin_brute", 0.6F, 1.95F, false);
        monster("hoglin", 1.3965F, 1.4F, false);
        monster("zoglin", 1.3965F, 1.4F, true);
        monster("breeze", 0.6F, 1.77F, false);
        monster("warden", 0.9F, 2.9F, true);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean serialize;
    private final boolean summon;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
                      boolean serialize, boolean summon) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.summon = summon;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    private static void monster(String name, float width, float height, boolean fireImmune) {
        Builder<Monster> builder = Builder.<Monster>of((type, level) -> new Monster(type, level) {}, MobCategory.MONSTER).sized(width, height);
        register(name, fireImmune ? builder.fireImmune() : builder);
    }

    /**
     * Minecraft's create returns null when the type is not enabled by the level's feature flags;
     * this always calls the factory, which for the player type still yields null.
     */
    public T create(Level level) {
        return factory.create(this, level);
    }

    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return serialize; }
    public boolean canSummon() { return summon; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = key == null ? "entity.unregistered_sadface" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private boolean serialize = true;
        private boolean summon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> noSummon() { summon = false; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        /**
         * The tracking range and update interval are dropped here, whereas Minecraft's builder
         * stores them on the built type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }

        /**
         * The id is ignored here; Minecraft's build uses it to look up the data-fixer type for a
         * saved entity.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, fireImmune, serialize, summon);
        }
    }
}
