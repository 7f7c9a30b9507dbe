/*
 * Lists the client's allies from ClientSoulState, each with a revoke button that sends
 * ConsentRevoke to the server and then returns to the parent screen. init places one button per
 * ally, and renderBackground draws the names and range status at the same y offsets, starting at
 * top + 40 with 24 px per row. tick compares the state's version with the one recorded in init and
 * rebuilds the widgets when it changes, so the buttons follow the current list. The screen does
 * not pause the game.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.KeyBindings;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Lists allies and lets the player revoke consent for each of them. */
public class AlliesScreen extends Screen {
    private static final int W = 300;
    private static final int H = 200;

    private final Screen parent;
    private int left;
    private int top;
    /**
     * Holds the ClientSoulState version the current widgets were built from.
     */
    private int seenVersion = -1;

    public AlliesScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.allies"));
        this.parent = parent;
    }

    @Override
    public void tick() {
        // rebuildWidgets runs init again, which records the new version, so each change triggers
        // just one rebuild.
        if (seenVersion != ClientSoulState.version()) rebuildWidgets();
    }

    @Override
    protected void init() {
        seenVersion = ClientSoulState.version();
        // Centres the 300 by 200 window; left and top are also read by renderBackground.
        left = (width - W) / 2;
        top = (height - H) / 2;
        List<ClientSoulState.Ally> allies = ClientSoulState.allies();
        int y = top + 40;
        for (ClientSoulState.Ally ally : allies) {
            // The 90 px button is right-aligned 12 px inside the window and starts 4 px above the
            // row's text.
            addRenderableWidget(new Widgets.SoulButton(left + W - 12 - 90, y - 4, 90,
                    Component.translatable("uniquesoul.button.revoke"), false,
                    b -> {
                        // Each lambda captures its own loop's ally, so every button revokes only
                        // that ally's id.
                        PacketDistributor.sendToServer(new Payloads.ConsentRevoke(ally.id()));
                        onClose();
                    }));
            y += 24;
        }
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + H - 28, W - 24,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose()));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);
        g.drawString(font, Component.translatable("uniquesoul.allies.hint",
                        KeyBindings.CONSENT.getTranslatedKeyMessage()),
                left + 12, top + 22, UiStyle.TEXT_MUTED, false);

        // Must use the same starting y and row step as init, or labels and revoke buttons drift
        // apart.
        List<ClientSoulState.Ally> allies = ClientSoulState.allies();
        int y = top + 40;
        if (allies.isEmpty()) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.allies.none"),
                    left + 12, y, W - 24, UiStyle.TEXT_MUTED);
        }
        for (ClientSoulState.Ally ally : allies) {
            g.drawString(font, ally.name(), left + 12, y, UiStyle.TEXT, false);
            Component state = Component.translatable(ally.inRange() ? "uniquesoul.allies.active" : "uniquesoul.allies.paused");
            g.drawString(font, state, left + 12, y + 10,
                    ally.inRange() ? UiStyle.RESONANCE : UiStyle.AMBER, false);
            if (!ally.inRange()) {
                // Broken dashed line for an ally out of range.
                for (int i = 0; i < 6; i++) {
                    // Six 4 px dashes on a 6 px pitch, with the middle two skipped, leave a
                    // visible gap in the line.
                    if (i == 2 || i == 3) continue;
                    g.fill(left + 140 + i * 6, y + 4, left + 140 + i * 6 + 4, y + 5, UiStyle.AMBER);
                }
            }
            y += 24;
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
