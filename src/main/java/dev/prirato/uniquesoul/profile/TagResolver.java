package dev.prirato.uniquesoul.profile;

/**
 * Decides whether a stat key belongs to a block/entity tag.
 */
@FunctionalInterface
public interface TagResolver {

    boolean isIn(String statType, String id, String tagFqn);

    /** Resolver that matches no tag. */
    TagResolver NONE = (statType, id, tag) -> false;
}
