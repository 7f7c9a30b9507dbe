// Stand-in for Minecraft's Unbreakable (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
