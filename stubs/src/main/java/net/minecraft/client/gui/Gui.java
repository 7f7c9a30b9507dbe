// Stand-in for Minecraft's Gui (not the real game): the HUD, made of the layers the start adds.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    public final LayeredDraw layers = new LayeredDraw();
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        layers.render(graphics, delta);
    }
}
