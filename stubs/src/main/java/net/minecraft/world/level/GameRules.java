// Stand-in for Minecraft's GameRules (not the real game): only what Unique Soul calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/** Rule keys are registered statically (vanilla ones below, mods' through register); each GameRules holds the values. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", Category.UPDATES, IntegerValue.create(3));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        for (Key<?> k : GAME_RULE_TYPES.keySet()) {
            if (k.id.equals(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        GAME_RULE_TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Values are made on first read here, so a rule registered after this object exists still
        // works; the game builds every registered rule when a GameRules is constructed.
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type = GAME_RULE_TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.createRule();
        });
    }

    /** The rule of this name, or null (used by the host's /gamerule). */
    public Value<?> getRule(String name) {
        for (Key<?> k : GAME_RULE_TYPES.keySet()) if (k.id.equals(name)) return getRuleRaw(k);
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Value<?> getRuleRaw(Key<?> key) { return getRule((Key) key); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    /**
     * Keys compare by identity here, with no equals, whereas the game's Key compares by id; a Key
     * made outside register finds no type, and getRule throws.
     */
    public static final class Key<T extends Value<T>> {
        final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        @Override public String toString() { return id; }
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }

        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        /** Sets the value from its text form (as /gamerule does). */
        public abstract void deserialize(String text);
        public abstract String serialize();
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) { return new Type<>(t -> new BooleanValue(t, defaultValue)); }

        public boolean get() { return value; }
        /**
         * The server argument is unused: no change callback runs, unlike the game, which notifies
         * the rule's listener after setting.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public void deserialize(String text) { value = Boolean.parseBoolean(text); }
        @Override public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) { return new Type<>(t -> new IntegerValue(t, defaultValue)); }

        public int get() { return value; }
        public void set(int value, MinecraftServer server) { this.value = value; }
        @Override public void deserialize(String text) { value = Integer.parseInt(text.trim()); }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
