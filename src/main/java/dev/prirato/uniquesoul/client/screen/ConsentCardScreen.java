/*
 * Renders a consent card from a `ConsentCard` payload and lets the player accept or decline it.
 * Accept, decline and any close request all go through `answer`, which sends at most one
 * `ConsentAnswer` back to `card.from()` and then restores `parent`. `tick` compares wall-clock
 * time since construction against `card.seconds()` and, once it runs out, returns to `parent`
 * without sending anything. `purpose` 1 switches the title and body texts to the mirror wording.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The subject's side of a consent request. Every close path of the screen reports back through
 * `answer` (closing counts as declining), and the card closes itself once its lifetime runs out.
 */
public class ConsentCardScreen extends Screen {
    private static final int W = 280;
    private static final int H = 170;

    /**
     * Supplies the requester id (`from`), the displayed name, the purpose code and the lifetime in
     * seconds.
     */
    private final Payloads.ConsentCard card;
    /**
     * This screen is shown again on every exit path, whether answered, declined or expired.
     */
    private final Screen parent;
    /**
     * Captured at construction rather than in `init`, so re-initializing on resize does not
     * restart the countdown.
     */
    private final long opened = System.currentTimeMillis();
    private int left;
    private int top;
    /**
     * Shared guard between `answer` and expiry, so that no more than one packet leaves per card.
     */
    private boolean answered;

    public ConsentCardScreen(Payloads.ConsentCard card, Screen parent) {
        super(Component.translatable("uniquesoul.screen.consent"));
        this.card = card;
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
        int bw = 124;
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + H - 28, bw,
                Component.translatable("uniquesoul.button.accept"), false, b -> answer(true)));
        // Decline, not accept, gets default keyboard focus.
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 20 + bw, top + H - 28, bw,
                Component.translatable("uniquesoul.button.decline"), false, b -> answer(false))));
    }

    private void answer(boolean accept) {
        if (!answered) {
            answered = true; // exactly one answer per card
            PacketDistributor.sendToServer(new Payloads.ConsentAnswer(card.from(), accept));
        }
        // Runs even when already answered, so repeated clicks only navigate back.
        minecraft.setScreen(parent);
    }

    private int secondsLeft() {
        // Elapsed seconds truncate by integer division. With seconds()=30 and 12.9 s elapsed, the
        // result is 30 - 12 = 18. It is clamped at 0, so the timer never shows a negative value.
        return (int) Math.max(0, card.seconds() - (System.currentTimeMillis() - opened) / 1000L);
    }

    @Override
    public void tick() {
        if (secondsLeft() <= 0) {
            // Set before leaving, so any later call to `answer` cannot send a reply for an expired
            // card.
            answered = true;
            minecraft.setScreen(parent); // expiry: close without sending an answer
        }
    }

    @Override
    public void onClose() {
        // Escape and other close requests end up here and count as a decline.
        answer(false);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        // Only purpose 1 selects the mirror keys for the title, what and duration texts; the cost
        // line is shared by both kinds.
        boolean mirror = card.purpose() == 1;
        g.drawString(font, Component.translatable(
                mirror ? "uniquesoul.consent.title_mirror" : "uniquesoul.consent.title", card.name()),
                left + 12, top + 10, UiStyle.TEXT, false);
        int y = top + 26;
        // Each block starts at the y returned by the previous one, plus 4 px between blocks, so
        // wrapped text never overlaps.
        y = UiStyle.wrapped(g, font, Component.translatable(
                mirror ? "uniquesoul.consent.what_mirror" : "uniquesoul.consent.what"), left + 12, y,
                W - 24, UiStyle.TEXT);
        y = UiStyle.wrapped(g, font, Component.translatable(
                mirror ? "uniquesoul.consent.duration_mirror" : "uniquesoul.consent.duration"),
                left + 12, y + 4, W - 24, UiStyle.TEXT_MUTED);
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.consent.cost"), left + 12, y + 4, W - 24, UiStyle.TEXT_MUTED);
        // Pinned 40 px above the bottom and redrawn every frame, so the countdown updates live.
        g.drawString(font, Component.translatable("uniquesoul.consent.timer", secondsLeft()),
                left + 12, top + H - 40, UiStyle.TEXT_MUTED, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
