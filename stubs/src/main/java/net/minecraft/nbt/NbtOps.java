// Stand-in for Minecraft's NbtOps (not the real game): only what Unique Soul calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Tags as a codec format. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /**
     * The game's createNumeric always makes a DoubleTag, but this one keeps the boxed type. Any
     * other Number goes through BigDecimal to an IntTag, LongTag or DoubleTag, so BigInteger 5
     * gives IntTag 5 and BigInteger 2^40 gives a LongTag.
     */
    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Double d) return DoubleTag.valueOf(d);
        BigDecimal value = new BigDecimal(n.toString());
        try {
            long l = value.longValueExact();
            return (int) l == l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        } catch (ArithmeticException e) {
            return DoubleTag.valueOf(value.doubleValue());
        }
    }

    @Override
    public Tag createBoolean(boolean b) {
        return ByteTag.valueOf(b);
    }

    @Override
    public Tag createString(String s) {
        return StringTag.valueOf(s);
    }

    /**
     * Unlike the game, a list of only ByteTags stays a ListTag instead of becoming a ByteArrayTag.
     * A CompoundTag whose only key is empty is added without a wrapper, so getStream later returns
     * its inner value.
     */
    @Override
    public Tag createList(Stream<Tag> elements) {
        List<Tag> list = elements.toList();
        if (!list.isEmpty() && list.stream().allMatch(t -> t instanceof IntTag)) {
            return new IntArrayTag(list.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        }
        if (!list.isEmpty() && list.stream().allMatch(t -> t instanceof LongTag)) {
            return new LongArrayTag(list.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        }
        ListTag out = new ListTag();
        boolean same = list.stream().map(Tag::getId).distinct().count() <= 1;
        for (Tag t : list) {
            if (same || t instanceof CompoundTag) {
                out.add(t);
            } else {
                CompoundTag wrapped = new CompoundTag();
                wrapped.put("", t);
                out.add(wrapped);
            }
        }
        return out;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag out = new CompoundTag();
        entries.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(l.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        }
        if (input instanceof IntArrayTag a) {
            return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
        }
        if (input instanceof LongArrayTag a) {
            return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
        }
        if (input instanceof ByteArrayTag a) {
            byte[] bytes = a.getAsArray();
            return DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> ByteTag.valueOf(bytes[i])));
        }
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
