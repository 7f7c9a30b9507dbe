/*
 * Draws a window with three side-by-side cards, one per path, each showing the path's name, its
 * character text and a next-step line built from the world compound of the client's growth data.
 * init places only the buttons and computes left and top, which renderBackground reuses to draw
 * the cards every frame. Only the condition card gets its own button, and only once a condition
 * exists; the journal and close buttons share the bottom row. tick rebuilds the widgets when
 * ClientSoulState.version() has moved, so button labels and locks follow new data.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.world.ConditionTracker;
import dev.prirato.uniquesoul.world.WorldService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The three paths at a glance: sanctuary, condition and synthesis. Each card
 * shows whether the path has been walked, and what comes next.
 * Only the condition can be set out on from here.
 *
 * <p>Reads the {@code world} block from {@link ClientSoulState#growth()} and rebuilds
 * itself as soon as its version changes.</p>
 */
public class PathScreen extends Screen {
    /**
     * Preferred window size; every use clamps it to the screen size minus 16 pixels.
     */
    private static final int W = 400;
    private static final int H = 236;
    private static final String[] PATHS = {"sanctuary", "condition", "synthesis"};

    private final Screen parent;
    private int left;
    private int top;
    /**
     * Starts at -1 and is set in init, so tick triggers one rebuild per version change rather than
     * one every tick.
     */
    private int seenVersion = -1;

    public PathScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.paths"));
        this.parent = parent;
    }

    /**
     * A missing world entry yields an empty compound, so the lookups below read defaults such as
     * false, 0 and empty lists instead of failing.
     */
    private static CompoundTag world() {
        return ClientSoulState.growth().getCompound("world");
    }

    private static boolean visited(String id) {
        return world().getList("visited", Tag.TAG_STRING).stream()
                .anyMatch(t -> t.getAsString().equals(id));
    }

    private static boolean done(String path) {
        return world().getList("paths", Tag.TAG_STRING).stream()
                .anyMatch(t -> t.getAsString().equals(path));
    }

    /**
     * Width of one card: the clamped window width minus 24 for the two side margins and 16 for the
     * two 8-pixel gaps, split three ways. A 500-wide screen gives (400 - 40) / 3 = 120; a 300-wide
     * one gives (284 - 40) / 3 = 81 after integer division.
     */
    private int cardW() {
        return (Math.min(W, this.width - 16) - 24 - 16) / 3;
    }

    @Override
    protected void init() {
        seenVersion = ClientSoulState.version();
        int w = Math.min(W, this.width - 16);
        left = (this.width - w) / 2;
        top = (this.height - Math.min(H, this.height - 16)) / 2;

        CompoundTag world = world();
        // cx is the left edge of the second card, the condition card, so its button is inset 4
        // pixels on each side of that card.
        int cx = left + 12 + cardW() + 8;
        int by = top + Math.min(H, this.height - 16) - 54;

        // The label follows the condition's state: confirm once done, restart while active, start
        // otherwise; the action sent is condition_confirm when done and condition_start in both
        // other cases.
        if (!world.getCompound("condition").isEmpty()) {
            boolean doneCondition = world.getBoolean("condition_done");
            var b = addRenderableWidget(new Widgets.SoulButton(cx + 4, by, cardW() - 8,
                    Component.translatable(doneCondition ? "uniquesoul.paths.confirm"
                            : world.getBoolean("condition_active") ? "uniquesoul.paths.restart"
                            : "uniquesoul.paths.start"),
                    doneCondition, b2 -> WorldScreens.action(
                            doneCondition ? "condition_confirm" : "condition_start", 0L, "")));
            // Confirming works only in the safe state; otherwise the button stays
            // locked and names the reason.
            if (doneCondition && !world.getBoolean("safe")) {
                b.active = false;
                b.setTooltip(Tooltip.create(Component.translatable("uniquesoul.paths.not_safe")));
            }
        }
        // The journal and close buttons sit 26 pixels above the window's lower edge, one at each
        // side.
        int by2 = top + Math.min(H, this.height - 16) - 26;
        addRenderableWidget(new Widgets.SoulButton(left + 12, by2, 120,
                Component.translatable("uniquesoul.button.journal"), false,
                b -> WorldScreens.action("journal_open", 0L, "")));
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + w - 12 - 120, by2, 120,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    public void tick() {
        if (seenVersion != ClientSoulState.version()) rebuildWidgets();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        int w = Math.min(W, this.width - 16);
        int h = Math.min(H, this.height - 16);
        UiStyle.window(g, left, top, w, h);
        g.drawString(font, getTitle(), left + 12, top + 9, UiStyle.TEXT, false);

        boolean awakened = ClientSoulState.awakened();
        UiStyle.wrapped(g, font,
                Component.translatable(awakened ? "uniquesoul.paths.after"
                        : "uniquesoul.paths.intro"),
                left + 12, top + 22, w - 24, UiStyle.TEXT_MUTED);

        // Each card starts at top + 44 and is h - 104 tall, ending 60 pixels above the bottom; the
        // next-step line starts 4 pixels below the y that wrapped returns for the character text.
        for (int i = 0; i < PATHS.length; i++) {
            int x = left + 12 + i * (cardW() + 8);
            int y = top + 44;
            int ch = h - 44 - 60;
            UiStyle.inset(g, x, y, cardW(), ch);
            String path = PATHS[i];
            // A path already in the paths list gets its title in the resonance colour.
            g.drawString(font, Component.translatable("uniquesoul.path." + path), x + 6, y + 6,
                    done(path) ? UiStyle.RESONANCE : UiStyle.TEXT, false);
            int ty = UiStyle.wrapped(g, font,
                    Component.translatable("uniquesoul.paths." + path + ".character"),
                    x + 6, y + 18, cardW() - 12, UiStyle.TEXT_MUTED) + 4;
            UiStyle.wrapped(g, font, next(path), x + 6, ty, cardW() - 12, UiStyle.AMBER_LIGHT);
        }
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.paths.terms"),
                left + 12, top + h - 50, w - 24, UiStyle.TEXT_MUTED);
    }

    /** What to do next; for a running condition, with its progress. */
    private Component next(String path) {
        CompoundTag world = world();
        if (done(path)) return Component.translatable("uniquesoul.paths.done");
        return switch (path) {
            // The sanctuary text changes once the hall has been visited; the sockets count is
            // capped at WorldService.PATTERN_ELEMENTS, so a larger stored value shows the cap.
            case "sanctuary" -> visited("hall")
                    ? Component.translatable("uniquesoul.paths.sanctuary.next",
                    Math.min(WorldService.PATTERN_ELEMENTS, world.getInt("sockets")))
                    : Component.translatable("uniquesoul.paths.sanctuary.hint");
            case "condition" -> {
                CompoundTag c = world.getCompound("condition");
                if (c.isEmpty()) {
                    yield Component.translatable(visited("court")
                            ? "uniquesoul.paths.condition.court"
                            : "uniquesoul.paths.condition.hint");
                }
                var condition = ConditionTracker.load(c);
                // condition_done wins over condition_active, so a finished condition shows only
                // the ready text.
                if (world.getBoolean("condition_done")) {
                    yield Component.translatable("uniquesoul.paths.condition.ready");
                }
                // While active, the suffix shows progress against condition.count() and
                // condition_left divided by the game's 20 ticks per second, so 130 gives 6 after
                // truncation; when not active it is empty and only the description remains.
                MutableComponent progress = world.getBoolean("condition_active")
                        ? Component.translatable("uniquesoul.paths.condition.progress",
                        world.getInt("progress"), condition.count(),
                        world.getLong("condition_left") / 20)
                        : Component.empty();
                yield Component.empty().append(ConditionTracker.describe(condition))
                        .append(" ").append(progress);
            }
            // Any other path name lands here; of the three in PATHS that is synthesis.
            default -> world.getBoolean("schematic")
                    ? Component.translatable("uniquesoul.paths.synthesis.next")
                    : Component.translatable(visited("workshop")
                    ? "uniquesoul.paths.synthesis.workshop"
                    : "uniquesoul.paths.synthesis.hint");
        };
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
