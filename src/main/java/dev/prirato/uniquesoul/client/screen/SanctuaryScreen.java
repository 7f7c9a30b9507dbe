/*
 * Renders a sanctuary window from a compound handed in by the caller, with WorldScreens.Base
 * supplying the frame, size and parent. build places a start button and a close button in one
 * bottom row; the start button either opens the overcoming view or asks the server to start a
 * trial at the stored position. draw lists three steps, pattern, reflection and trial, each with a
 * state value passed to step, followed by the terms text.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The sanctuary in three stages: learning the pattern, reflection, trial. The
 * trial can be started only with the whole pattern and while no trial is
 * running; after the awakening the button leads to overcoming instead.
 */
public class SanctuaryScreen extends WorldScreens.Base {
    public SanctuaryScreen(CompoundTag data, Screen parent) {
        super(Component.translatable(data.getBoolean("small")
                        ? "uniquesoul.screen.small_sanctuary" : "uniquesoul.screen.sanctuary"),
                data, parent, 320, 210);
    }

    @Override
    public String kind() {
        return "sanctuary";
    }

    @Override
    protected void build() {
        int by = top + innerH() - 26;
        // The two buttons split the inner width minus 28 pixels of margins and gap; an inner width
        // of 320 would give 146 each.
        int bw = (innerW() - 28) / 2;
        boolean patternDone = data.getInt("pattern") >= data.getInt("pattern_need");
        boolean running = data.getBoolean("trial");

        var start = addRenderableWidget(new Widgets.SoulButton(left + 12, by, bw,
                Component.translatable(data.getBoolean("awakened")
                        ? "uniquesoul.sanctuary.overcome" : "uniquesoul.sanctuary.begin"),
                true, b -> {
            // The awakened flag is read again at click time from the same data compound.
            if (data.getBoolean("awakened")) {
                WorldScreens.action("overcome_open", 0L, "");
            } else {
                WorldScreens.action("trial_start", data.getLong("pos"), "");
            }
        }));
        // After the awakening the button stays enabled; before it, it needs a full pattern and no
        // running trial, and the tooltip names the missing pattern first and the running trial
        // only when the pattern is complete.
        if (!data.getBoolean("awakened")) {
            start.active = patternDone && !running;
            if (!patternDone) {
                start.setTooltip(Tooltip.create(Component.translatable("uniquesoul.sanctuary.need_pattern")));
            } else if (running) {
                start.setTooltip(Tooltip.create(Component.translatable("uniquesoul.sanctuary.running")));
            }
        }
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 16 + bw, by, bw,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    protected void draw(GuiGraphics g) {
        int x = left + 12;
        int width = innerW() - 24;
        int y = top + 26;
        int pattern = data.getInt("pattern");
        int need = data.getInt("pattern_need");
        boolean small = data.getBoolean("small");
        boolean patternDone = pattern >= need;
        boolean running = data.getBoolean("trial");

        // The small variant shows no counts, but patternDone still compares pattern with
        // pattern_need.
        Component patternLine = small ? Component.translatable("uniquesoul.sanctuary.pattern_small")
                : Component.translatable("uniquesoul.sanctuary.pattern", pattern, need);
        // The pattern step passes 2 once complete, else 1; pattern 3 of need 5 gives 1.
        y = step(g, x, y, width, patternLine, patternDone ? 2 : 1);

        Component reflection = Component.translatable("uniquesoul.sanctuary.reflection",
                Component.translatable("uniquesoul.trial.hint." + data.getString("action")));
        // The reflection text stays hidden, with state 0, until the pattern is complete.
        y = step(g, x, y, width, patternDone ? reflection
                : Component.translatable("uniquesoul.sanctuary.reflection_hidden"), patternDone ? 2 : 0);

        // A running trial with its time left in seconds.
        Component trial = running
                ? Component.translatable("uniquesoul.sanctuary.trial_running", data.getLong("trial_left") / 20)
                : Component.translatable("uniquesoul.sanctuary.trial");
        // done takes precedence over running; a trial_left of 130 shows as 6, integer division
        // dropping the remainder.
        y = step(g, x, y, width, trial, data.getBoolean("done") ? 2 : running ? 1 : 0);

        y += 6;
        Component terms = Component.translatable("uniquesoul.sanctuary.terms", data.getInt("stability"));
        y = UiStyle.wrapped(g, font, terms, x, y, width, UiStyle.TEXT_MUTED) + 2;
        if (data.getBoolean("awakened")) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.sanctuary.after"), x, y, width, UiStyle.AMBER_LIGHT);
        }
    }
}
