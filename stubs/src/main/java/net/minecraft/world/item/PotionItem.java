// Stand-in for Minecraft's PotionItem (not the real game): only what Unique Soul calls.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }
}
