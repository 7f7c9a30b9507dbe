// Stand-in for NeoForge's IAttachmentSerializer (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public interface IAttachmentSerializer<S extends Tag, T> {
    /** {@code holder} may be null when the holder is not an IAttachmentHolder. */
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    S write(T attachment, HolderLookup.Provider provider);
}
