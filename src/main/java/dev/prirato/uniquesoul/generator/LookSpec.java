package dev.prirato.uniquesoul.generator;

/** The look of a core: material, colours, overlays and idle tempo. */
public record LookSpec(String materialBlock,
                       String materialClass,
                       int primaryColor,
                       int secondaryColor,
                       int glowColor,
                       int mask,
                       int ornament,
                       int itemShape,
                       int sparkPart,
                       int sparkColor,
                       double idleTempo) {
}
