/*
 * Catalogues the six artifacts and holds the shared tuning numbers for their effects. Each
 * artifact has a starting charge count and the placed-block kind it matches, or null when it has
 * no placed form. Lookups convert between the enum, its lowercase id and its block kind.
 */
package dev.prirato.uniquesoul.world;

import java.util.Locale;

public enum Artifact {
    MIRROR(WorldBlocks.ArtifactKind.MIRROR, 0),
    NEEDLE(null, 3),
    BELL(WorldBlocks.ArtifactKind.BELL, 0),
    COMPASS(null, 0),
    CROWN(null, 0),
    WEIGHT(WorldBlocks.ArtifactKind.WEIGHT, 1);

    public static final int MIRROR_TUNING = 24_000;
    public static final double MIRROR_CRACK = 0.30;
    public static final int BELL_SECONDS = 6;
    public static final double BELL_RADIUS = 8;
    public static final int BELL_COOLDOWN = 900;
    public static final double BELL_POWER = 1.10;
    public static final int COMPASS_COOLDOWN = 600;
    public static final int CROWN_SECONDS = 30;
    public static final int CROWN_COOLDOWN = 6_000;
    public static final int CROWN_WINDOW = 72_000;
    public static final int RECLAIM_SHARDS = 4;

    private final WorldBlocks.ArtifactKind place;
    private final int charges;

    Artifact(WorldBlocks.ArtifactKind place, int charges) {
        this.place = place;
        this.charges = charges;
    }

    /**
     * Uses a locale-independent conversion, so WEIGHT always gives "weight"; byId reverses it.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public WorldBlocks.ArtifactKind place() {
        return place;
    }

    public int charges() {
        return charges;
    }

    /**
     * Matches case-insensitively, so "Bell" gives BELL; an unknown name returns null instead of
     * throwing.
     */
    public static Artifact byId(String id) {
        try {
            return valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Scans in declaration order and returns the first artifact placed as the given kind, or null.
     */
    public static Artifact forPlace(WorldBlocks.ArtifactKind kind) {
        for (Artifact a : values()) {
            if (a.place == kind) {
                return a;
            }
        }
        return null;
    }
}
