// Stand-in for Minecraft's RandomSpreadType (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum RandomSpreadType implements StringRepresentable {
    LINEAR("linear"), TRIANGULAR("triangular");

    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (RandomSpreadType t : values()) if (t.id.equals(name)) return DataResult.success(t);
        return DataResult.error(() -> "Unknown spread type: " + name);
    }, RandomSpreadType::getSerializedName);

    private final String id;

    RandomSpreadType(String id) { this.id = id; }

    @Override public String getSerializedName() { return id; }

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
