// Stand-in for Minecraft's FormattedText (not the real game): only what Unique Soul calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
