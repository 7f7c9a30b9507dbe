// Stand-in for Mojang's DataFixerUpper JsonOps (not the real library): only what Unique Soul calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    public JsonElement empty() { return JsonNull.INSTANCE; }

    public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }

    public JsonElement createString(String s) { return new JsonPrimitive(s); }

    @Override
    public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }

    public JsonElement createList(Stream<JsonElement> elements) {
        JsonArray a = new JsonArray();
        elements.forEach(a::add);
        return a;
    }

    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }

    public DataResult<Number> getNumberValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + e);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return DynamicOps.super.getBooleanValue(e);
    }

    public DataResult<String> getStringValue(JsonElement e) {
        // Only JSON string primitives succeed. DataFixerUpper's JsonOps also returns a number
        // primitive as its string form.
        if (e instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + e);
    }

    public DataResult<Stream<JsonElement>> getStream(JsonElement e) {
        // Elements that are JSON null stay JsonNull here. DataFixerUpper's JsonOps passes them on
        // as null.
        if (e instanceof JsonArray a) return DataResult.success(a.asList().stream());
        return DataResult.error(() -> "Not a json array: " + e);
    }

    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement e) {
        if (e instanceof JsonObject o) {
            // Values that are JSON null are kept as JsonNull. DataFixerUpper's JsonOps turns them
            // into null values.
            return DataResult.success(o.entrySet().stream()
                    .map(en -> Pair.of((JsonElement) new JsonPrimitive(en.getKey()), en.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + e);
    }

    @Override
    public String toString() { return "JSON"; }
}
