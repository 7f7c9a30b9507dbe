// Stand-in for NeoForge's IClientItemExtensions (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The item's own renderer; null means the item is drawn from its model. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
