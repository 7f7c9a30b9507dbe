// Stand-in for Minecraft's FluidState (not the real game): only what Unique Soul calls.
package net.minecraft.world.level.material;

/** The fluid in a block: empty, or water/lava (source or flowing). */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", false);

    private final String fluid;
    private final boolean source;

    public FluidState(String fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean isEmpty() { return "empty".equals(fluid); }
    public boolean isSource() { return source; }
    public String fluid() { return fluid; }
}
