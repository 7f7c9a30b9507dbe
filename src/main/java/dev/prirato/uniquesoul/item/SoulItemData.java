package dev.prirato.uniquesoul.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Binds a soul item to its owner and to one summon number. The {@code look} tags carry the
 * presentation values and the item's shape.
 */
public record SoulItemData(
        UUID owner,
        long summon,
        CompoundTag look,
        String ability
) {

    /**
     * Persistent form. All four fields are required, so saved data missing any of them does not
     * decode.
     */
    public static final Codec<SoulItemData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(SoulItemData::owner),
            Codec.LONG.fieldOf("summon").forGetter(SoulItemData::summon),
            CompoundTag.CODEC.fieldOf("look").forGetter(SoulItemData::look),
            Codec.STRING.fieldOf("ability").forGetter(SoulItemData::ability)
    ).apply(instance, SoulItemData::new));

    /**
     * Network form. The ability name is capped at 64 characters, and a longer name fails to
     * encode.
     */
    public static final StreamCodec<ByteBuf, SoulItemData> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, SoulItemData::owner,
            ByteBufCodecs.VAR_LONG, SoulItemData::summon,
            ByteBufCodecs.COMPOUND_TAG, SoulItemData::look,
            ByteBufCodecs.stringUtf8(64), SoulItemData::ability,
            SoulItemData::new
    );

    /** The item's shape, read from the {@code item_shape} look tag. */
    public int shape() {
        // A missing tag reads as 0, which is NEEDLE.
        return look.getInt("item_shape");
    }
}
