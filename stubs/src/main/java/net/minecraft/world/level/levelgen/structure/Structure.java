// Stand-in for Minecraft's Structure (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure; its id is its key in the structure registry, where it stands is declared on the level. */
public class Structure {
}
