/*
 * Builds the menus for interactive world blocks from a server-sent NBT tag and sends the player's
 * choices back to the server. open picks a subclass by the tag's "screen" string. Each subclass
 * extends Base, which centres a panel clamped to the window, draws the frame and title ahead of
 * the subclass's own draw, and calls build on every init. refresh swaps in a new tag and rebuilds
 * the widgets, so an open menu updates in place. Closing returns to the screen it was opened from.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Меню интерактивных блоков мира в общем стиле {@link UiStyle}: {@link SanctuaryScreen},
 * {@link SynthesisScreen}, {@link OvercomeScreen}, {@link JournalScreen}, {@link ArtifactsScreen},
 * {@link NeedleScreen}. Действия уходят на сервер через {@link #action}.
 */
public final class WorldScreens {
    private WorldScreens() {}

    /** Меню мира, которое можно обновить новыми данными. */
    public interface Refreshable {
        String kind();

        void refresh(CompoundTag data);

        Screen parentScreen();
    }

    /** Собирает меню по данным пакета; при неизвестном виде возвращает родительский экран. */
    public static Screen open(CompoundTag data, Screen parent) {
        // An unknown or absent "screen" value returns parent itself, so the caller never receives
        // null and simply stays on the previous screen.
        return switch (data.getString("screen")) {
            case "sanctuary" -> new SanctuaryScreen(data, parent);
            case "synthesis" -> new SynthesisScreen(data, parent);
            case "overcome" -> new OvercomeScreen(data, parent);
            case "journal" -> new JournalScreen(data, parent);
            case "artifacts" -> new ArtifactsScreen(data, parent);
            case "needle" -> new NeedleScreen(data, parent);
            default -> parent;
        };
    }

    public static void action(String action, long pos, String arg) {
        // The action name, the block position packed into a long and a free-form argument travel
        // as one payload. Nothing changes locally; the client sees the result only if the server
        // sends new data back.
        PacketDistributor.sendToServer(new Payloads.WorldAction(action, pos, arg));
    }

    /** Общий каркас меню: заголовок, панель, шаги-бейджи. */
    public abstract static class Base extends Screen implements Refreshable {
        protected final Screen parent;
        protected CompoundTag data;
        protected final int w;
        protected final int h;
        protected int left;
        protected int top;

        protected Base(Component title, CompoundTag data, Screen parent, int w, int h) {
            super(title);
            this.data = data;
            this.parent = parent;
            this.w = w;
            this.h = h;
        }

        @Override
        public void refresh(CompoundTag data) {
            // The tag is replaced before rebuildWidgets re-runs init, so build reads the fresh
            // data.
            this.data = data;
            rebuildWidgets();
        }

        @Override
        public Screen parentScreen() {
            return parent;
        }

        @Override
        protected void init() {
            // The panel is clamped to leave at least 8 pixels on each side, then centred. Example:
            // window width 300 and w 320 gives min(320, 284) = 284, so left = (300 − 284) / 2 = 8.
            left = (width - Math.min(w, width - 16)) / 2;
            top = (height - Math.min(h, height - 16)) / 2;
            build();
        }

        protected abstract void build();

        /**
         * This must use the same clamp as init, or the drawn panel would stop matching the
         * position computed there.
         */
        protected int innerW() {
            return Math.min(w, width - 16);
        }

        protected int innerH() {
            return Math.min(h, height - 16);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
            super.renderBackground(g, mx, my, pt);
            // The panel, title and subclass drawing go in renderBackground after super, so they
            // sit beneath the widgets drawn later.
            UiStyle.window(g, left, top, innerW(), innerH());
            g.drawString(font, getTitle(), left + 12, top + 9, UiStyle.TEXT, false);
            draw(g);
        }

        protected abstract void draw(GuiGraphics g);

        @Override
        public void onClose() {
            // Going back to parent, rather than closing outright, returns the player to the screen
            // the menu came from.
            minecraft.setScreen(parent);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        /** Шаг-бейдж: 2 — сделан, 1 — текущий, 0 — заблокирован. Возвращает новую y. */
        protected int step(GuiGraphics g, int x, int y, int width, Component label, int state) {
            // Any state other than 2 or 1 gets the locked mark and colour. The label, however, is
            // muted only when state is exactly 0.
            String mark = state == 2 ? "✓ " : state == 1 ? "› " : "· ";
            int color = state == 2 ? UiStyle.RESONANCE : state == 1 ? UiStyle.AMBER_LIGHT : UiStyle.TEXT_MUTED;
            g.drawString(font, mark, x, y, color, false);
            // Returns the y below the wrapped label plus a 2-pixel gap, so callers stack badges by
            // passing each result into the next call.
            return UiStyle.wrapped(g, font, label, x + 10, y, width - 10,
                    state == 0 ? UiStyle.TEXT_MUTED : UiStyle.TEXT) + 2;
        }
    }
}
