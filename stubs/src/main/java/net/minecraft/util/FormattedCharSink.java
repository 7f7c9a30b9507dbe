// Stand-in for Minecraft's FormattedCharSink (not the real game): only what Unique Soul calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
