package dev.prirato.uniquesoul.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared colors and code-drawn frame, slot and glyph helpers for the mod's screens. */
public final class UiStyle {
    // Background family: frames are drawn in code from these colors.
    public static final int CANVAS = 0xFF171321;
    public static final int PANEL = 0xFF482078;
    public static final int INSET = 0xFF30203F;
    public static final int RAISED = 0xFF5B2F87;

    // Frame ramp: metal border / bright edge.
    public static final int BORDER = 0xFF9F6CD0;
    public static final int BORDER_LIGHT = 0xFFD8C2EC;

    // Text
    public static final int TEXT = 0xFFF3EBC7;
    public static final int TEXT_MUTED = 0xFFBEA2D3;

    // Accents
    public static final int AMBER = 0xFFE9AC36;
    public static final int AMBER_LIGHT = 0xFFF8D769;
    public static final int RESONANCE = 0xFF35CFCC;
    public static final int RESONANCE_DARK = 0xFF136B79;
    public static final int DEVIATION = 0xFF9355BD;

    public static final int COST = 0xFFEF7895;

    // Padlock tone
    public static final int STONE = 0xFF6D657C;

    public static final int OUTLINE = 0xFF0E0A16;

    private UiStyle() {
    }

    // ---- Frames ----

    /**
     * Window frame: four nested stepped borders (outline, border, bright edge, panel fill)
     * with cut corners made from plain fills; the panel fill starts 3px in from the outer edge.
     */
    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        stepped(g, x, y, w, h, OUTLINE);
        stepped(g, x + 1, y + 1, w - 2, h - 2, BORDER);
        stepped(g, x + 2, y + 2, w - 4, h - 4, BORDER_LIGHT);
        stepped(g, x + 3, y + 3, w - 6, h - 6, PANEL);
        // Two notches on the left side
        ornament(g, x - 5, y + 14);
        ornament(g, x - 5, y + h - 34);
    }

    /** Recessed field: 1px border-colored outline around an inset fill. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BORDER);               // outline
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, INSET);
    }

    /** Filled rectangle with stepped corner cuts (plain fills, no diagonal shapes). */
    private static void stepped(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 3, y, x + w - 3, y + 1, color);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, color);
        g.fill(x, y + 3, x + w, y + h - 3, color);
        g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, color);
        g.fill(x + 3, y + h - 1, x + w - 3, y + h, color);
    }

    /** Small pixel-mask notch ornament for the window border. */
    public static void ornament(GuiGraphics g, int x, int y) {
        g.fill(x + 2, y, x + 4, y + 1, AMBER);
        g.fill(x + 1, y + 1, x + 2, y + 3, AMBER);
        g.fill(x + 2, y + 3, x + 4, y + 4, AMBER);
        g.fill(x + 3, y + 4, x + 4, y + 8, AMBER_LIGHT);
        g.fill(x + 2, y + 8, x + 4, y + 9, AMBER);
        g.fill(x + 1, y + 9, x + 2, y + 11, AMBER);
        g.fill(x + 2, y + 11, x + 4, y + 12, AMBER);
        g.fill(x + 4, y + 5, x + 5, y + 7, AMBER);
    }

    /** Item slot: outline, light rim, dark field, corner brackets when selected, padlock when locked. */
    public static void slot(GuiGraphics g, int x, int y, int size, boolean selected, boolean locked) {
        g.fill(x, y, x + size, y + size, OUTLINE);        // outline
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, BORDER_LIGHT); // light rim
        g.fill(x + 2, y + 2, x + size - 2, y + size - 2, locked ? 0xFF2A1E38 : 0xFF3A2654);
        if (selected) {
            corners(g, x - 1, y - 1, size + 2, AMBER);
        }
        if (locked) {
            // Padlock: body + shackle in stone tone
            int cx = x + size / 2;
            int cy = y + size / 2;
            g.fill(cx - 3, cy - 1, cx + 3, cy + 4, STONE);
            g.fill(cx - 2, cy - 4, cx - 1, cy - 1, STONE);
            g.fill(cx + 1, cy - 4, cx + 2, cy - 1, STONE);
            g.fill(cx - 2, cy - 5, cx + 2, cy - 4, STONE);
        }
    }

    /** Four corner brackets (selection / focus marker). */
    public static void corners(GuiGraphics g, int x, int y, int size, int color) {
        int l = Math.max(3, size / 4);
        // top-left
        g.fill(x, y, x + l, y + 1, color);
        g.fill(x, y, x + 1, y + l, color);
        // top-right
        g.fill(x + size - l, y, x + size, y + 1, color);
        g.fill(x + size - 1, y, x + size, y + l, color);
        // bottom-left
        g.fill(x, y + size - 1, x + l, y + size, color);
        g.fill(x, y + size - l, x + 1, y + size, color);
        // bottom-right
        g.fill(x + size - l, y + size - 1, x + size, y + size, color);
        g.fill(x + size - 1, y + size - l, x + size, y + size, color);
    }

    // ---- Text ----

    /** Word-wrapped draw via the font splitter; returns the y after the last line. */
    public static int wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    public static int argb(int rgb) {
        return 0xFF000000 | rgb;
    }

    // ---- Principle glyphs (16px) ----

    public static void principleGlyph(GuiGraphics g, String principle, int x, int y, int color) {
        switch (principle) {
            case "STASIS" -> {       // ring with warm dot
                g.fill(x + 2, y + 2, x + 14, y + 4, color);
                g.fill(x + 2, y + 12, x + 14, y + 14, color);
                g.fill(x + 2, y + 2, x + 4, y + 14, color);
                g.fill(x + 12, y + 2, x + 14, y + 10, color);
                g.fill(x + 7, y + 7, x + 9, y + 9, AMBER_LIGHT);
            }
            case "HOLDING" -> {      // container
                g.fill(x + 2, y + 4, x + 4, y + 12, color);
                g.fill(x + 12, y + 4, x + 14, y + 12, color);
                g.fill(x + 2, y + 12, x + 14, y + 14, color);
                g.fill(x + 6, y + 8, x + 10, y + 11, AMBER_LIGHT);
            }
            case "LINK" -> {         // two endpoints + warm joint
                g.fill(x + 1, y + 6, x + 6, y + 11, color);
                g.fill(x + 10, y + 5, x + 15, y + 10, color);
                g.fill(x + 6, y + 8, x + 10, y + 9, AMBER_LIGHT);
            }
            default -> {             // double arrow
                for (int i = 0; i < 5; i++) {
                    g.fill(x + 2 + i, y + 3 + i, x + 4 + i, y + 5 + i, color);
                    g.fill(x + 2 + i, y + 11 - i, x + 4 + i, y + 13 - i, color);
                    g.fill(x + 8 + i, y + 3 + i, x + 10 + i, y + 5 + i, AMBER_LIGHT);
                    g.fill(x + 8 + i, y + 11 - i, x + 10 + i, y + 13 - i, AMBER_LIGHT);
                }
            }
        }
    }
}
