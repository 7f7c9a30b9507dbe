// Stand-in for Minecraft's FriendlyByteBuf (not the real game): only what Unique Soul calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** A byte buffer with the game's protocol helpers (VarInts, strings, NBT, UUIDs). */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /**
     * DuplicatedByteBuf copies the source's reader and writer indices once and then keeps its own.
     * Reading or writing through this buffer does not move the source's indices, whereas the
     * game's FriendlyByteBuf delegates every call, indices included, to the source.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeUnnamedTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write NBT", e);
        }
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        try {
            Tag tag = NbtIo.readUnnamedTag(new ByteBufInputStream(buf));
            if (tag instanceof CompoundTag compound) return compound;
            if (tag instanceof EndTag) return null;
            throw new IllegalStateException("Not a compound tag: " + tag);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read NBT", e);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() { return VarInt.read(this); }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public long readVarLong() { return VarLong.read(this); }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        Utf8String.write(this, text, maxLength);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) { return Utf8String.read(this, maxLength); }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt(this, tag);
        return this;
    }

    public CompoundTag readNbt() { return readNbt(this); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }
}
