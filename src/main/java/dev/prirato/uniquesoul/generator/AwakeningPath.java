/*
 * Lists the awakening paths, each with a string id and an ornament number. byId turns a stored id
 * back into a constant, and tradition groups the paths under three traditions.
 */
package dev.prirato.uniquesoul.generator;

public enum AwakeningPath {
    TEMPORARY("temporary", 0),
    SANCTUARY("sanctuary", 2),
    CONDITION("condition", 3),
    SYNTHESIS("synthesis", 4),
    SMALL_SANCTUARY("small_sanctuary", 1);
    private final String id;
    private final int ornament;

    AwakeningPath(String id, int ornament) {
        this.id = id;
        this.ornament = ornament;
    }

    public String id() {
        return id;
    }

    public int ornament() {
        return ornament;
    }

    public static AwakeningPath byId(String id) {
        for (AwakeningPath p : values()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        // An unknown or null id falls back to TEMPORARY, since equals with null returns false.
        return TEMPORARY;
    }

    /** Традиция пути; у временного пути её нет. */
    public String tradition() {
        return switch (this) {
            case CONDITION -> "seekers";
            case SYNTHESIS -> "masters";
            case SANCTUARY, SMALL_SANCTUARY -> "keepers";
            // Only TEMPORARY reaches this default.
            default -> "";
        };
    }
}
