// Stand-in for NeoForge's ICondition (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;

/** A load condition on a data file (e.g. a recipe); its codec is registered under NeoForgeRegistries.Keys.CONDITION_CODECS. */
public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    interface IContext {
        IContext EMPTY = new IContext() {
        };
    }
}
