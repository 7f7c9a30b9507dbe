// Stand-in for Minecraft's StructureStart (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.phys.AABB;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null);

    private final Structure structure;
    private final AABB box;

    public StructureStart(Structure structure, AABB box) {
        this.structure = structure;
        this.box = box;
    }

    /**
     * Valid once a structure is set, not by pieces as in the game.
     */
    public boolean isValid() { return structure != null; }
    public Structure getStructure() { return structure; }
    /** The declared area (the real one returns a BoundingBox). */
    public AABB getBox() { return box; }
}
