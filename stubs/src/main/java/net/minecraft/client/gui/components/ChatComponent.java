// Stand-in for Minecraft's ChatComponent (not the real game): only what Unique Soul calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
    /** Height of the unfocused chat at the default settings. */
    public int getHeight() {
        return 90;
    }
}
