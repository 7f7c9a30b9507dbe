// Stand-in for Mojang's Lighting (not the real game): only what Unique Soul calls.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
