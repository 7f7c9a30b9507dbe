/*
 * Shows the newly revealed soul: an animated portrait on the left and seven wrapped summary lines
 * on the right, read from ClientSoulState each frame. Its single button replaces it with a
 * first-naming RenameScreen whose parent is null, so closing that screen leaves no screen open.
 * Without a spec no portrait is built and only the window and title are drawn.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.Texts;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.SoulSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The soul's reveal: the portrait on the left, the overview on the right.
 *
 * <p>It shows form and range, principle and object, elements,
 * condition and manner, the first ability and the first spark, and
 * the hint to the journal. The button leads to the first choice of a name.</p>
 */
public class RevealScreen extends Screen {
    private static final int W = 320;
    private static final int H = 216;

    private EmbodimentEntity portrait;
    private int left;
    private int top;

    public RevealScreen() {
        super(Component.translatable("uniquesoul.screen.reveal"));
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;
        SoulSpec spec = ClientSoulState.spec();
        // portrait stays null without a spec; tick checks for that and renderBackground returns
        // before using it.
        if (spec != null) {
            portrait = Widgets.portraitEntity(LookTags.build(spec,
                    ClientSoulState.palette(), ClientSoulState.lookOverride()));
        }
        // The button sits in the bottom right corner, 150 wide, 12 pixels from the right edge and
        // 28 from the bottom.
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + W - 12 - 150, top + H - 28, 150,
                Component.translatable("uniquesoul.button.choose_name"), true,
                b -> minecraft.setScreen(new RenameScreen(null, "soul", true)))));
    }

    /** Advances the portrait's tick, so that it stays animated. */
    @Override
    public void tick() {
        if (portrait != null) portrait.tickCount++;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        SoulSpec spec = ClientSoulState.spec();
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);
        if (spec == null) return;

        Widgets.portrait(g, portrait, left + 12, top + 24, 96, 150, partial);

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("uniquesoul.soul.overview",
                Texts.form(spec), Texts.range(spec)));
        lines.add(Component.translatable("uniquesoul.soul.principle_line",
                Texts.principle(spec.principle()), Texts.object(spec.object())));
        lines.add(Component.translatable("uniquesoul.soul.element_line",
                Texts.elements(spec), Texts.condition(spec), Texts.manner(spec)));
        lines.add(Component.translatable("uniquesoul.reveal.ability",
                ClientSoulState.generatedAbilityName()));
        // Only the first of the ability texts is shown.
        lines.add(Texts.ability(spec).getFirst());
        lines.add(Texts.spark(spec));
        lines.add(Component.translatable("uniquesoul.spark.journal"));

        // The text column starts 120 pixels in and is W - 132 = 188 wide, inside a 152-tall inset.
        int x = left + 120;
        int y = top + 26;
        int w = W - 132;
        UiStyle.inset(g, x - 4, y - 4, w + 4, 152);
        for (int i = 0; i < lines.size(); i++) {
            // Index 3, the ability name, is amber; indices 5 and 6, spark and journal hint, use
            // the resonance colour; the rest are plain text.
            y = UiStyle.wrapped(g, font, lines.get(i), x, y, w - 6,
                    i == 3 ? UiStyle.AMBER : i >= 5 ? UiStyle.RESONANCE : UiStyle.TEXT) + 2;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape closes the screen without a name being chosen.
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
