/*
 * Asks for confirmation before an ability slot is used with overstrain. Confirming sends an
 * AbilityUse payload for the slot and closes the screen, cancelling just closes it, and Cancel
 * starts focused. The text is redrawn each frame from ClientSoulState, so the numbers follow
 * current client state while the game keeps running behind the screen.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.net.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class OverstrainScreen extends Screen {
    private static final int W = 270, H = 150;
    private final int slot;
    private int left, top;

    public OverstrainScreen(int slot) {
        super(Component.translatable("uniquesoul.screen.overstrain"));
        this.slot = slot;
    }

    @Override
    protected void init() {
        // Centers the fixed 270×150 window; on a screen 400 wide, left is 65.
        left = (width - W) / 2;
        top = (height - H) / 2;
        int bw = 119;
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + H - 28, bw,
            Component.translatable("uniquesoul.button.overstrain"), true, b -> {
                PacketDistributor.sendToServer(new Payloads.AbilityUse(slot, false, true));
                onClose();
            }));
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 20 + bw, top + H - 28, bw,
            Component.translatable("uniquesoul.button.cancel"), false, b -> onClose())));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, 0xFFEF7895, false);
        // Slots outside 0..2 use an empty id, and a missing ability counts as cost 0, so the text
        // then shows the same load twice.
        String id = slot >= 0 && slot < 3 ? ClientSoulState.slots()[slot] : "";
        AbilitySpec a = ClientSoulState.ability(id);
        int cost = a == null ? 0 : a.loadCost();
        // Load is rounded to a whole number, so 7.5 becomes 8.
        int load = (int) Math.round(ClientSoulState.load());
        int y = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overstrain.text", load,
            load + cost), left + 12, top + 26, W - 24, UiStyle.TEXT);
        y = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overstrain.effects"), left + 12,
            y + 4, W - 24, UiStyle.TEXT_MUTED);
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overstrain.chance", 10), left + 12,
            y + 4, W - 24, 0xFFEF7895);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
