package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.profile.TagResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Live resolver for tag rules (block families for mined blocks, item
 *  families for crafted/used/broken/picked/dropped stacks, entity families
 *  for kills), so every generated rule matches the WHOLE family without
 *  listing it. Resolves from the live registries and caches the tag keys
 *  per tag. The tag {@value #BLOCK_ITEMS} is special-cased: block ITEMS
 *  have no item tag to key on, so they match by BlockItem class. */
public final class GameTags implements TagResolver {

    public static final GameTags INSTANCE = new GameTags();

    /** Pseudo-tag: matches any item that IS a block item. */
    public static final String BLOCK_ITEMS = "uniquesoul:block_items";

    private final Map<String, TagKey<Block>> blockTags = new ConcurrentHashMap<>();
    private final Map<String, TagKey<Item>> itemTags = new ConcurrentHashMap<>();
    private final Map<String, TagKey<EntityType<?>>> entityTags = new ConcurrentHashMap<>();

    private GameTags() {}

    @Override
    public boolean isIn(String statType, String id, String tag) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return false;
        switch (statType) {
            case "mined" -> {
                Block block = BuiltInRegistries.BLOCK.get(key);
                return block.builtInRegistryHolder().is(blockTags.computeIfAbsent(tag,
                        t -> TagKey.create(Registries.BLOCK, ResourceLocation.parse(t))));
            }
            case "crafted", "used", "broken", "picked_up", "dropped" -> {
                Item item = BuiltInRegistries.ITEM.get(key);
                if (BLOCK_ITEMS.equals(tag)) return item instanceof BlockItem;
                return item.builtInRegistryHolder().is(itemTags.computeIfAbsent(tag,
                        t -> TagKey.create(Registries.ITEM, ResourceLocation.parse(t))));
            }
            case "killed", "killed_by" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
                return type.builtInRegistryHolder().is(entityTags.computeIfAbsent(tag,
                        t -> TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(t))));
            }
            default -> { return false; }
        }
    }

    public boolean blockIn(String id, String tag) {
        return isIn("mined", id, tag);
    }
}
