package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;

/**
 * The decoded soul form memoised on the soul data; replacing the spec NBT clears
 * the cache.
 */
public final class SoulSpecCache {

    private SoulSpecCache() {
    }

    public static SoulSpec get(SoulData data) {
        if (data.soulSpecTag() == null) {
            return null;
        }
        if (data.cachedSpec() instanceof SoulSpec cached) {
            return cached;
        }
        SoulSpec spec = SoulSpecNbt.load(data.soulSpecTag());
        data.setCachedSpec(spec);
        return spec;
    }
}
