// Stand-in for Minecraft's NarratedElementType (not the real game): only what Unique Soul calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
