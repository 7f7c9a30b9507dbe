/*
 * Registers one recipe condition that passes only while the common config is loaded and its
 * awakening-recipe switch is on. register(IEventBus) must receive the mod bus so the codec is
 * known when recipes load.
 */
package dev.prirato.uniquesoul.core;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * NeoForge recipe conditions registered by this mod.
 */
public final class RecipeConditions {

    private RecipeConditions() {
    }

    public static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "uniquesoul");

    /**
     * Enables the Awakening Item recipe only when the common config
     * is loaded and its recipe toggle is on.
     */
    public static final Supplier<MapCodec<AwakeningRecipeEnabled>> AWAKENING_RECIPE =
            CONDITIONS.register("awakening_recipe_enabled", () -> AwakeningRecipeEnabled.CODEC);

    public static void register(IEventBus modBus) {
        CONDITIONS.register(modBus);
    }

    public static final class AwakeningRecipeEnabled implements ICondition {

        public static final AwakeningRecipeEnabled INSTANCE = new AwakeningRecipeEnabled();
        /**
         * unit always decodes to INSTANCE and writes no fields, so a recipe names the condition by
         * its id alone.
         */
        public static final MapCodec<AwakeningRecipeEnabled> CODEC = MapCodec.unit(INSTANCE).stable();

        private AwakeningRecipeEnabled() {
        }

        @Override
        public boolean test(IContext context) {
            // isLoaded is checked first because reading a config value before the spec loads
            // throws; the && short-circuits to false instead.
            return SoulConfig.COMMON_SPEC.isLoaded() && SoulConfig.AWAKENING_ITEM_RECIPE.get();
        }

        @Override
        public MapCodec<? extends ICondition> codec() {
            return CODEC;
        }
    }
}
