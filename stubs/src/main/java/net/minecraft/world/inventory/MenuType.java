// Stand-in for Minecraft's MenuType (not the real game): only what Unique Soul calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
