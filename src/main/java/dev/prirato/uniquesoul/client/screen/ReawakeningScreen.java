/*
 * Compares the current soul spec with the offered form: two portraits with an arrow between, a
 * list of what is kept, a list of what changes and three answer buttons. init closes the screen at
 * once when either spec or offer is absent; otherwise it builds both portrait entities and the
 * buttons. Each button sends its choice index to the server and returns to the parent. tick
 * rebuilds when the client state version moves, which runs that absence check again.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.Texts;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The choice of a reawakening. It shows <em>What stays</em> and
 * <em>What changes</em>, with portraits before and after.
 *
 * <p>There are three answers: Accept, Later, Never. The choice goes to the
 * server as a {@link Payloads.FormAnswer}.</p>
 */
public class ReawakeningScreen extends Screen {
    private static final int W = 360;
    private static final int H = 236;
    private final Screen parent;
    /**
     * Portrait entities built in init; before carries the look override, after only the offered
     * spec and palette.
     */
    private EmbodimentEntity before;
    private EmbodimentEntity after;

    private int left;
    private int top;
    private int seenVersion = -1;

    public ReawakeningScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.reawakening"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;
        seenVersion = ClientSoulState.version();
        SoulSpec now = ClientSoulState.spec();
        SoulSpec next = ClientSoulState.formOffer();
        // Without a current spec or a pending offer there is nothing to compare, so the screen
        // closes before any widget is added.
        if (now == null || next == null) {
            onClose();
            return;
        }
        before = Widgets.portraitEntity(LookTags.build(now, ClientSoulState.palette(),
                ClientSoulState.lookOverride()));
        after = Widgets.portraitEntity(LookTags.build(next, ClientSoulState.palette()));

        int by = top + H - 26;
        // Three 109-wide buttons with 4-pixel gaps sit at x offsets 12, 125 and 238, the last
        // ending at 347 of the 360 width.
        int bw = 109;
        addRenderableWidget(new Widgets.SoulButton(left + 12, by, bw,
                Component.translatable("uniquesoul.form.accept"), true, b -> answer(0)));
        // Focus starts on Later, so pressing Enter defers rather than accepts.
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 16 + bw, by, bw,
                Component.translatable("uniquesoul.form.later"), false, b -> answer(1))));
        addRenderableWidget(new Widgets.SoulButton(left + 20 + bw * 2, by, bw,
                Component.translatable("uniquesoul.form.never"), false, b -> answer(2)));
    }

    /**
     * choice is 0 for accept, 1 for later and 2 for never, as wired in init; the screen closes
     * right after sending, without waiting for a reply.
     */
    private void answer(int choice) {
        PacketDistributor.sendToServer(new Payloads.FormAnswer(choice));
        onClose();
    }

    @Override
    public void tick() {
        if (seenVersion != ClientSoulState.version()) {
            // If the offer is gone by now, the rebuild closes the window.
            rebuildWidgets();
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 9, UiStyle.TEXT, false);
        SoulSpec now = ClientSoulState.spec();
        SoulSpec next = ClientSoulState.formOffer();
        // Checked again because the state can change between a version bump and the rebuild on the
        // next tick.
        if (now == null || next == null) return;

        // Before → after.
        Widgets.portrait(g, before, left + 12, top + 24, 80, 96, partial);
        Widgets.portrait(g, after, left + 12 + 80 + 22, top + 24, 80, 96, partial);
        g.drawString(font, "→", left + 12 + 80 + 7, top + 68, UiStyle.AMBER, false);
        g.drawString(font, kind(now), left + 12, top + 124, UiStyle.TEXT_MUTED, false);
        g.drawString(font, kind(next), left + 12 + 80 + 22, top + 124, UiStyle.AMBER, false);

        // The text column starts right of both portraits, 12 + 80 + 22 + 80 + 12 = 206 pixels in,
        // leaving 360 - 12 - 206 = 142 pixels of width.
        int x = left + 12 + 80 + 22 + 80 + 12;
        int w = left + W - 12 - x;
        int y = top + 24;
        g.drawString(font, Component.translatable("uniquesoul.form.keeps"), x, y, UiStyle.RESONANCE, false);
        y += 11;
        for (Component line : List.of(
                Component.translatable("uniquesoul.form.keep.core"),
                Component.translatable("uniquesoul.form.keep.principle",
                        Texts.principle(now.principle())),
                Component.translatable("uniquesoul.form.keep.elements", Texts.elements(now)),
                Component.translatable("uniquesoul.form.keep.name", ClientSoulState.name()),
                Component.translatable("uniquesoul.form.keep.history"))) {
            // Each line continues 1 pixel below the y where the previous wrapped text ended.
            y = UiStyle.wrapped(g, font, line, x, y, w, UiStyle.TEXT) + 1;
        }
        y += 6;
        g.drawString(font, Component.translatable("uniquesoul.form.changes"), x, y, UiStyle.AMBER, false);
        y += 11;
        List<Component> changes = new ArrayList<>();
        // Delivery form and look are always listed; range and swarm lines appear only when they
        // differ from the current spec.
        changes.add(Component.translatable("uniquesoul.form.change.delivery",
                Component.translatable("uniquesoul.form." + next.form().id())));
        changes.add(Component.translatable("uniquesoul.form.change.look"));
        if (next.range() != now.range()) {
            changes.add(Component.translatable("uniquesoul.form.change.range", Texts.range(next)));
        }
        // A change in either the swarm flag or the unit count adds one line: the new unit count
        // when the offer is a swarm, otherwise the single-form text.
        if (next.swarm() != now.swarm() || next.swarmUnits() != now.swarmUnits()) {
            changes.add(next.swarm()
                    ? Component.translatable("uniquesoul.form.change.swarm", next.swarmUnits())
                    : Component.translatable("uniquesoul.form.change.single"));
        }
        for (Component line : changes) {
            y = UiStyle.wrapped(g, font, line, x, y, w, UiStyle.TEXT) + 1;
        }

        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.form.refuse_hint"),
                left + 12, top + 142, 190, UiStyle.TEXT_MUTED);
    }

    /**
     * Form name, wrapped in the swarm text together with the unit count when the spec is a swarm.
     */
    private static Component kind(SoulSpec s) {
        Component form = Component.translatable("uniquesoul.form." + s.form().id());
        return s.swarm()
                ? Component.translatable("uniquesoul.form.swarm_of", form, s.swarmUnits())
                : form;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
