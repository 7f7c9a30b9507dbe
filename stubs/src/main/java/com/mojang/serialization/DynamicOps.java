// Stand-in for Mojang's DataFixerUpper DynamicOps (not the real library): only what Unique Soul calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The format a codec writes to and reads from (JSON, NBT...). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createString(String s);

    T createList(Stream<T> elements);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createBoolean(boolean b) { return createNumeric((byte) (b ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createByte(byte b) { return createNumeric(b); }

    default T createShort(short s) { return createNumeric(s); }

    default T createInt(int i) { return createNumeric(i); }

    default T createLong(long l) { return createNumeric(l); }

    default T createFloat(float f) { return createNumeric(f); }

    default T createDouble(double d) { return createNumeric(d); }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    /** Reads a map with string keys, keeping its order. */
    default DataResult<Map<String, T>> getStringMap(T input) {
        return getMapValues(input).flatMap(s -> {
            Map<String, T> out = new LinkedHashMap<>();
            for (Pair<T, T> p : (Iterable<Pair<T, T>>) s::iterator) {
                DataResult<String> k = getStringValue(p.getFirst());
                if (k.isError()) return DataResult.error(() -> "Map key is not a string: " + p.getFirst());
                out.put(k.getOrThrow(), p.getSecond());
            }
            return DataResult.success(out);
        });
    }

    /**
     * In the real interface convertTo has no default and each format implements its own; in this
     * stub one default checks for a map, then a list, then a string, then a number, and turns
     * anything else into out.empty().
     */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (getMapValues(input).result().isPresent()) {
            return out.createMap(getMapValues(input).getOrThrow()
                    .map(p -> Pair.of(convertTo(out, p.getFirst()), convertTo(out, p.getSecond()))));
        }
        if (getStream(input).result().isPresent()) {
            List<U> list = getStream(input).getOrThrow().map(e -> convertTo(out, e)).toList();
            return out.createList(list.stream());
        }
        if (getStringValue(input).result().isPresent()) return out.createString(getStringValue(input).getOrThrow());
        if (getNumberValue(input).result().isPresent()) return out.createNumeric(getNumberValue(input).getOrThrow());
        return out.empty();
    }
}
