// Stand-in for NeoForge's AttachmentType (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A kind of data attached to a holder. For holders (entities): {@link #create} gives the default value,
 * {@link #write}/{@link #read} save and load it (null tag from write = not saved), {@link #copyOnDeath()} says
 * whether a player's value goes over to the respawned player.
 */
public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    private final IAttachmentSerializer<Tag, T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    public static <S extends INBTSerializable<T>, T extends Tag> Builder<S> serializable(Supplier<S> defaultValueSupplier) {
        return serializable(holder -> defaultValueSupplier.get());
    }

    public static <S extends INBTSerializable<T>, T extends Tag> Builder<S> serializable(
            Function<IAttachmentHolder, S> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor).serialize(new IAttachmentSerializer<T, S>() {
            @Override
            public S read(IAttachmentHolder holder, T tag, HolderLookup.Provider provider) {
                S value = defaultValueConstructor.apply(holder);
                value.deserializeNBT(provider, tag);
                return value;
            }

            @Override
            public T write(S attachment, HolderLookup.Provider provider) {
                return attachment.serializeNBT(provider);
            }
        });
    }

    /** A fresh default value for the holder (may be null). */
    public T create(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    public boolean isSerializable() {
        return serializer != null;
    }

    /** The saved form of the value, or null when this type is not saved. */
    public Tag write(T value, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.write(value, provider);
    }

    /** The value read back from its saved form (holder may be null). */
    public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
        if (serializer == null) throw new IllegalStateException("Attachment type is not serializable");
        return serializer.read(holder, tag, provider);
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private IAttachmentSerializer<Tag, T> serializer;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unchecked")
        public <S extends Tag> Builder<T> serialize(IAttachmentSerializer<S, T> serializer) {
            this.serializer = (IAttachmentSerializer<Tag, T>) serializer;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
