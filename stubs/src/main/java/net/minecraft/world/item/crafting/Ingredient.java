// Stand-in for Minecraft's Ingredient (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<ItemLike> items;

    private Ingredient(List<ItemLike> items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(List.of(items)); }

    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient never matches here; Minecraft's matches an empty stack.
        return stack != null && items.stream().anyMatch(i -> stack.is(i.asItem()));
    }
}
