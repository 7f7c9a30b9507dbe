// Stand-in for Minecraft's MappedRegistry (not the real game): only what Unique Soul calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** A registry that really holds its entries: ids, keys, values, holders and tags. */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
            // Any key yields a present holder here, created unbound and stored in byKey when new,
            // so a later register binds that same holder; the game's lookup returns empty for a
            // key it does not hold.
            return Optional.of(byKey.computeIfAbsent(k, x -> Holder.Reference.createStandAlone(x, null)));
        }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return Optional.of(getOrCreateTag(tag));
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return holders();
        }

        @Override
        public Stream<HolderSet.Named<T>> listTags() {
            return tags.values().stream();
        }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (value == null) {
            throw new NullPointerException("Null value for " + k);
        }
        Holder.Reference<T> existing = byKey.get(k);
        if (existing != null && existing.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key.location());
        }
        if (toId.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) {
            ref = existing != null ? existing : Holder.Reference.createStandAlone(k, value);
        }
        ref.bindKey(k);
        ref.bindValue(value);
        if (existing != null && existing != ref) {
            existing.bindKey(k);
            existing.bindValue(value);
        }
        toId.put(value, byId.size());
        byId.add(ref);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /** The holder a value will keep once registered (an unbound one until then). */
    @Override
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        // Every registry here hands out intrusive holders; in the game only registries built for
        // intrusive holders do, and the rest throw.
        return byValue.computeIfAbsent(value, v -> Holder.Reference.createStandAlone(null, v));
    }

    @Override
    public boolean isEmpty() {
        return byId.isEmpty();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null && ref.isBound() ? ref.key().location() : null;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null && ref.isBound() ? Optional.of(ref.key()) : Optional.empty();
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public T get(ResourceKey<T> k) {
        return value(byKey.get(k));
    }

    @Override
    public T get(ResourceLocation id) {
        return value(byLocation.get(id));
    }

    private T value(Holder.Reference<T> ref) {
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId) {
            m.put(r.key(), r.value());
        }
        return m.entrySet();
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id) && byLocation.get(id).isBound();
    }

    @Override
    public boolean containsKey(ResourceKey<T> k) {
        return byKey.containsKey(k) && byKey.get(k).isBound();
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        Holder.Reference<T> ref = byKey.get(k);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size())));
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return new ArrayList<>(tags.keySet()).stream();
    }

    /** Sets the members of the given tags (other tags keep theirs); each holder learns its tags. */
    @Override
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        newTags.forEach((tag, members) -> getOrCreateTag(tag).bind(members));
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new HashMap<>();
        tags.forEach((tag, set) -> set.stream().forEach(h -> {
            if (h instanceof Holder.Reference<T> r) {
                perHolder.computeIfAbsent(r, x -> new HashSet<>()).add(tag);
            }
        }));
        for (Holder.Reference<T> r : byValue.values()) {
            r.bindTags(perHolder.getOrDefault(r, Set.of()));
        }
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
