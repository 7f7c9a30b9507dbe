// Stand-in for Minecraft's SynchedEntityData (not the real game): only what Unique Soul calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** An entity's synced values, by accessor id; setting a changed value tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean isDirty;

    private SynchedEntityData(Entity entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_POOL) {
            // Ids count per class, starting one past the nearest registered superclass. For
            // example, if Entity took 0 and 1, a subclass gets 2 and then 3. No upper bound is
            // checked, while the game rejects ids above 254.
            int id = ID_POOL.containsKey(clazz) ? ID_POOL.get(clazz) + 1 : inheritedId(clazz.getSuperclass()) + 1;
            ID_POOL.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    private static int inheritedId(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (ID_POOL.containsKey(c)) return ID_POOL.get(c);
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null) {
            throw new IllegalArgumentException("Tried to access unknown data id " + key.id() + " on " + entity.getClass().getSimpleName());
        }
        return item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return isDirty; }

    private static final class DataItem<T> {
        private T value;
        private boolean dirty;

        private DataItem(T value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, items);
        }
    }
}
