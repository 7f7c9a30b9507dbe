// Stand-in for Minecraft's TextColor (not the real game): only what Unique Soul calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the RGB value, so here fromRgb(0xFF5555) equals the colour of
        // ChatFormatting.RED; the game's equals also compares the name, so those two differ there.
        return this == o || o instanceof TextColor c && value == c.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value) + 31 * (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return serialize();
    }
}
