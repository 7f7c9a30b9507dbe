package dev.prirato.uniquesoul.embodiment.model;

import java.util.Locale;

/**
 * Square relief signs for the {@code SIGN} bone: the principle signs of
 * {@code UiStyle.principleGlyph} on an 8×8 grid.
 */
final class Glyphs {

    /** A square grid of filled cells, row 0 at the top. */
    static final class Glyph {
        private final String[] rows;

        private Glyph(String... rows) {
            this.rows = rows;
        }

        int size() {
            return rows.length;
        }

        boolean at(int row, int col) {
            return rows[row].charAt(col) == '#';
        }
    }

    /** A ring left open at one corner around a dot. */
    private static final Glyph STASIS = new Glyph(
            "........",
            ".######.",
            ".#....#.",
            ".#.##.#.",
            ".#.##.#.",
            ".#......",
            ".######.",
            "........");

    /** A container holding a block. */
    private static final Glyph HOLDING = new Glyph(
            "........",
            "........",
            ".#....#.",
            ".#....#.",
            ".#.##.#.",
            ".#.##.#.",
            ".######.",
            "........");

    /** Two ends and their joint. */
    private static final Glyph LINK = new Glyph(
            "........",
            "........",
            ".....###",
            "###..###",
            "########",
            "###.....",
            "........",
            "........");

    /** A double arrow, for every other principle. */
    private static final Glyph ARROW = new Glyph(
            "#...#...",
            ".#...#..",
            "..#...#.",
            "...#...#",
            "...#...#",
            "..#...#.",
            ".#...#..",
            "#...#...");

    private Glyphs() {
    }

    /** The sign of a principle id (case-insensitive); unknown or empty ids get the arrow. */
    static Glyph principle(String id) {
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "stasis" -> STASIS;
            case "holding" -> HOLDING;
            case "link" -> LINK;
            default -> ARROW;
        };
    }
}
