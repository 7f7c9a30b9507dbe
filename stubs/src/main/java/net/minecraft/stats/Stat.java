// Stand-in for Minecraft's Stat (not the real game): only what Unique Soul calls.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public String getName() {
        return key(net.minecraft.core.registries.BuiltInRegistries.STAT_TYPE.getKey(type)) + ":" + key(type.getRegistry().getKey(value));
    }

    private static String key(Object id) {
        // A null id gives "null" here, while Minecraft throws.
        return String.valueOf(id).replace(':', '.');
    }

    @Override
    public String toString() {
        return "Stat{name=" + getName() + "}";
    }
}
