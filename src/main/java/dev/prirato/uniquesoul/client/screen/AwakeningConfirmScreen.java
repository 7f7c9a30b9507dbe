/*
 * Shows a centered confirmation dialog whose awaken button sends an empty awakening request to the
 * server and closes, while cancel only closes. The frame, title and wrapped texts are painted in
 * `renderBackground`. The game keeps running while the dialog is open.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Asks for confirmation before sending the awakening request to the server. */
public class AwakeningConfirmScreen extends Screen {
    /**
     * Dialog size in GUI pixels; `init` centers the frame with it and places both buttons 28 px
     * above the bottom edge.
     */
    private static final int W = 260;
    private static final int H = 132;
    private int left;
    private int top;

    public AwakeningConfirmScreen() {
        super(Component.translatable("uniquesoul.screen.awakening"));
    }

    @Override
    protected void init() {
        // Worked example: a 480 px wide screen gives left = (480 - 260) / 2 = 110. This is
        // recomputed on every `init`, so a resize re-centers the dialog.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
        int bw = 114;
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + H - 28, bw,
                Component.translatable("uniquesoul.button.awaken"), true, b -> {
            // The dialog does not wait for a reply; it closes right after sending.
            PacketDistributor.sendToServer(new Payloads.AwakeningRequest());
            onClose();
        }));
        // Awaken spans left+12 to left+126, so cancel starts 8 px after it. Default keyboard focus
        // goes to cancel, not awaken.
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 20 + bw, top + H - 28, bw,
                Component.translatable("uniquesoul.button.cancel"), false, b -> onClose())));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);
        // The returned y is used so the note starts 4 px below however many lines the confirm text
        // wrapped into.
        int y = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.awakening.confirm"),
                left + 12, top + 26, W - 24, UiStyle.TEXT);
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.awakening.confirm_note"),
                left + 12, y + 4, W - 24, UiStyle.TEXT_MUTED);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
