// Stand-in for Minecraft's NarrationElementOutput (not the real game): only what Unique Soul calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
