/*
 * Draws the soul HUD each frame from ClientSoulState: a column of three ability slots, each
 * showing cooldown shading, overload hatching or ready corners, with a rhythm tape beside the
 * column, an optional load bar, a mode label, a deviation sign and a summon hint stacked beneath.
 * render places every element relative to one anchor (x, y), which comes from the HUD side and
 * offset in SoulConfig when the client config is loaded. drawAbility and deviationSign are public
 * helpers that render also calls. renderFreeze is independent and draws only while the client
 * state reports a freeze.
 */
package dev.prirato.uniquesoul.client;

import dev.prirato.uniquesoul.ability.Conditions;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.tuo.LoadMath;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * HUD души: столбик из трёх слотов способностей, полоса нагрузки, лента ритма,
 * подпись режима и подсказка призыва. Отдельно — экран заморозки.
 */
public final class SoulHud {

    /** Сторона слота. */
    public static final int SLOT = 24;
    /** Зазор между слотами. */
    public static final int GAP = 4;
    /** Ширина столбика. */
    public static final int WIDTH = 40;
    /** Высота блока HUD, по которой он центрируется и отодвигается от чата. */
    public static final int HEIGHT = 104;

    private SoulHud() {}

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn with the GUI hidden, with no player, before awakening or in spectator
        // mode.
        if (mc.options.hideGui || mc.player == null || !ClientSoulState.awakened()
                || mc.player.isSpectator()) {
            return;
        }
        int screenW = g.guiWidth();
        int screenH = g.guiHeight();
        // Config values are read only once CLIENT_SPEC is loaded; until then the HUD uses the left
        // side and a zero offset.
        boolean right = SoulConfig.CLIENT_SPEC.isLoaded()
                && SoulConfig.HUD_SIDE.get() == SoulConfig.HudSide.RIGHT;
        int x = right ? screenW - 8 - WIDTH : 8;
        // центр вертикали плюс настраиваемое смещение, но не ниже верха чата
        int offset = SoulConfig.CLIENT_SPEC.isLoaded() ? SoulConfig.HUD_OFFSET.get() : 0;
        int y = screenH / 2 - HEIGHT / 2 + offset;
        // The chat top is estimated as 40 pixels above the screen bottom plus the chat height; the
        // HUD bottom is kept GAP above it, and the later max(8) overrides this on small screens
        // (screenH 240, offset 0, chat 90: y = 68, limit 110-104-4 = 2, so y becomes 8).
        int chatTop = screenH - 40 - mc.gui.getChat().getHeight();
        y = Math.min(y, chatTop - HEIGHT - GAP);
        y = Math.max(8, y);
        Font font = mc.font;

        // лента ритма — сбоку от столбика
        rhythm(g, right ? x - 16 : x + WIDTH + GAP, y);

        boolean summoned = ClientSoulState.summoned();
        boolean peaceful = ClientSoulState.peacefulMode();
        String[] slots = ClientSoulState.slots();
        int sx = x + GAP;
        // три слота сверху вниз
        for (int i = 0; i < 3; i++) {
            // Slot tops step by SLOT + GAP = 28, giving y, y+28 and y+56; slots() is expected to
            // hold at least three ids.
            int sy = y + i * (SLOT + GAP);
            AbilitySpec a = ClientSoulState.ability(slots[i]);
            // A slot whose id resolves to no ability is drawn as an empty locked frame and skips
            // every overlay except the connecting line.
            boolean locked = a == null;
            UiStyle.slot(g, sx, sy, SLOT, false, locked);
            if (i < 2) {
                // черта к следующему слоту
                g.fill(sx + SLOT / 2, sy + SLOT, sx + SLOT / 2 + 1, sy + SLOT + GAP, UiStyle.BORDER);
            }
            if (locked) {
                continue;
            }
            drawAbility(g, a, sx, sy, summoned, peaceful);
            boolean ordinary = "primary".equals(slots[i]) || "second".equals(slots[i]);
            // In peaceful mode only the primary and second slots read cooldowns under a separate
            // "_peaceful" key; other slots keep their plain key.
            String key = peaceful && ordinary ? slots[i] + "_peaceful" : slots[i];
            int remaining = ClientSoulState.remaining(key);
            // total is floored at 1 so the ratio below never divides by zero.
            int total = Math.max(1, ClientSoulState.total(key));
            // An ultimate counts as overloaded when its load cost added to the current load would
            // exceed the ceiling.
            boolean overloaded = a.isUltimate()
                    && ClientSoulState.load() + a.loadCost() > ClientSoulState.ceiling();
            // Cooldown shading takes priority over overload hatching, which takes priority over
            // ready corners, so at most one of them shows.
            if (remaining > 0) {
                // Shade height is the remaining fraction of the 20-pixel interior, rounded up: 30
                // of 100 ticks gives 6 pixels, and the label shows ceil(30/20) = 2 seconds.
                int h = (int) Math.ceil(20.0 * Math.min(1.0, remaining / (double) total));
                g.fill(sx + 2, sy + 2, sx + SLOT - 2, sy + 2 + h, 0xB0101018);
                // оставшиеся секунды перезарядки
                String secs = String.format(Locale.ROOT, "%d",
                        (int) Math.ceil(remaining / 20.0));
                g.drawString(font, secs, sx + SLOT - font.width(secs) - 1, sy + SLOT - 9,
                        UiStyle.TEXT, true);
            } else if (overloaded) {
                // ульта не помещается под потолок нагрузки — штриховка
                for (int k = -SLOT; k < SLOT; k += 4) {
                    for (int p = 0; p < SLOT - 4; p++) {
                        int px = sx + 2 + p;
                        int py = sy + 2 + p - k;
                        if (py >= sy + 2 && py < sy + SLOT - 2) {
                            g.fill(px, py, px + 1, py + 1, 0x90EF7895);
                        }
                    }
                }
            } else if (summoned) {
                // готово — углами, у ульты свой цвет
                UiStyle.corners(g, sx - 1, sy - 1, SLOT + 2, a.isUltimate() ? UiStyle.AMBER : UiStyle.RESONANCE);
            }
            // The no-target cross is drawn independently of the state above: two 10-pixel
            // diagonals running from (7,7) and its mirror.
            if ("no_target".equals(ClientSoulState.recentRefusal(i))) {
                // отказ без цели — крест поверх иконки
                for (int k = 0; k < SLOT - 14; k++) {
                    g.fill(sx + 7 + k, sy + 7 + k, sx + 8 + k, sy + 8 + k, 0xFFEF7895);
                    g.fill(sx + SLOT - 8 - k, sy + 7 + k, sx + SLOT - 7 - k, sy + 8 + k,
                            0xFFEF7895);
                }
            }
        }
        // полоса нагрузки справа от слотов; потолок — маркером
        if (ClientSoulState.loadBar()) {
            int bx = sx + SLOT + GAP;
            int by = y;
            // The bar spans three slots and two gaps, 80 pixels, matching the column height.
            int bh = SLOT * 3 + GAP * 2;
            g.fill(bx, by, bx + 5, by + bh, UiStyle.OUTLINE);
            g.fill(bx + 1, by + 1, bx + 4, by + bh - 1, 0xFF2A1E38);
            double load = ClientSoulState.load();
            double ceiling = ClientSoulState.ceiling();
            // The inner height maps load 0–130 with load clamped at 130: load 65 on 78 inner
            // pixels fills 78*0.65/1.3 = 39. The ceiling marker uses the same scale without the
            // clamp.
            int fill = (int) Math.round((bh - 2) * Math.min(1.3, load / 100.0) / 1.3);
            // Red above LoadMath.MAX, amber from OVERSTRAIN_FROM, resonance colour below that.
            int color = load > LoadMath.MAX ? 0xFFEF7895
                    : load >= LoadMath.OVERSTRAIN_FROM ? UiStyle.AMBER
                    : UiStyle.RESONANCE;
            g.fill(bx + 1, by + bh - 1 - fill, bx + 4, by + bh - 1, color);
            int mark = by + bh - 1 - (int) Math.round((bh - 2) * (ceiling / 100.0) / 1.3);
            g.fill(bx - 1, mark, bx + 6, mark + 1, 0xFFF3EBC7);
        }
        // подпись режима под слотами
        int labelY = y + 3 * (SLOT + GAP) - 2;
        Component mode = Component.translatable(peaceful ? "uniquesoul.hud.peaceful" : "uniquesoul.hud.combat");
        int labelX = x + (WIDTH - font.width(mode)) / 2;
        g.fill(labelX - 2, labelY - 1, labelX + font.width(mode) + 2, labelY + 9, 0xC030203F);
        g.drawString(font, mode, labelX, labelY, peaceful ? UiStyle.AMBER : UiStyle.TEXT_MUTED, false);
        // extraY tracks the next free row, so the summon hint moves down 12 pixels when the
        // deviation row is present.
        int extraY = labelY + 11;

        // знак отклонений
        List<ClientSoulState.Deviation> deviations = ClientSoulState.deviations();
        if (!deviations.isEmpty()) {
            // The label switches to the active-cost text when any toggleable deviation is switched
            // off.
            boolean anyOff = deviations.stream().anyMatch(d -> d.toggleable() && !d.enabled());
            int cx = x + 6;
            deviationSign(g, cx, extraY);
            Component label = Component.translatable(anyOff ? "uniquesoul.hud.cost_active" : "uniquesoul.hud.cost");
            g.fill(cx + 11, extraY, cx + 13 + font.width(label), extraY + 10, 0xC030203F);
            g.drawString(font, label, cx + 12, extraY + 1, UiStyle.COST, false);
            extraY += 12;
        }

        if (!summoned) {
            // подсказка призыва под столбиком
            Component hint = Component.translatable("uniquesoul.hud.summon_hint", KeyBindings.SUMMON.getTranslatedKeyMessage());
            // The hint aligns to the same screen edge as the column, right-aligned on the right
            // side.
            int hx = right ? screenW - 8 - font.width(hint) : 8;
            g.fill(hx - 2, extraY - 1, hx + font.width(hint) + 2, extraY + 9, 0xC030203F);
            g.drawString(font, hint, hx, extraY, UiStyle.TEXT_MUTED, false);
        }
    }

    /** Лента ритма: три точки в такт, текущая выделена углами. */
    private static void rhythm(GuiGraphics g, int x, int y) {
        long t = ClientSoulState.rhythmTicks();
        // A negative tick count means there is no rhythm to show.
        if (t < 0) {
            return;
        }
        for (int k = 0; k < Conditions.BEATS; k++) {
            int dy = y + 6 + k * (SLOT - 10);
            // until is the number of ticks to beat k; within ±3 ticks the beat is current, and
            // more than 3 ticks ago it has passed.
            long until = (long) k * Conditions.BEAT - t;
            boolean passed = until < -3;
            boolean now = Math.abs(until) <= 3;
            // до своего такта точка растёт
            int size = passed ? 3 : now ? 6 : (int) Math.max(2, 6 - until / 3);
            int color = passed ? UiStyle.STONE : now ? UiStyle.AMBER_LIGHT : UiStyle.RESONANCE;
            // The alpha byte is stripped and the colour is passed back through UiStyle.argb before
            // filling.
            g.fill(x + 6 - size, dy + 6 - size, x + 6 + size, dy + 6 + size, UiStyle.argb(color & 0xFFFFFF));
            if (now) {
                UiStyle.corners(g, x - 1, dy - 1, SLOT - 10, UiStyle.AMBER);
            }
        }
    }

    /** Глиф принципа способности; цвет зависит от призыва, режима и ульты. */
    public static void drawAbility(GuiGraphics g, AbilitySpec a, int sx, int sy, boolean summoned, boolean peaceful) {
        // The glow comes from the soul's look when a spec is present, falling back to RESONANCE.
        int glow = ClientSoulState.spec() == null ? UiStyle.RESONANCE
                : UiStyle.argb(ClientSoulState.spec().look().glowColor());
        // Underside abilities show only the deviation sign, with no principle glyph or ultimate
        // bars.
        if (a.isUnderside()) {
            deviationSign(g, sx + GAP + 3, sy + GAP + 3);
            return;
        }
        // Stone when not summoned; in peaceful mode non-ultimates turn amber; ultimates use light
        // amber; otherwise the glow colour.
        int color = !summoned ? UiStyle.STONE
                : peaceful && !a.isUltimate() ? UiStyle.AMBER
                : a.isUltimate() ? UiStyle.AMBER_LIGHT : glow;
        UiStyle.principleGlyph(g, a.principle().name(), sx + GAP, sy + GAP, color);
        if (a.isUltimate()) {
            g.fill(sx + 2, sy + 2, sx + SLOT - 2, sy + 3, UiStyle.AMBER);
            g.fill(sx + 2, sy + SLOT - 3, sx + SLOT - 2, sy + SLOT - 2, UiStyle.AMBER);
        }
    }

    /** Знак отклонений — ромб с трещиной. */
    public static void deviationSign(GuiGraphics g, int x, int y) {
        // Row k of each half is 2k pixels wide around x+5, widening from the top and mirrored from
        // the bottom, forming a 10-pixel rhombus; the three fills after the loop draw the zigzag
        // crack.
        for (int k = 0; k < 5; k++) {
            g.fill(x + 5 - k, y + k, x + 5 + k, y + k + 1, UiStyle.DEVIATION);
            g.fill(x + 5 - k, y + 9 - k, x + 5 + k, y + 10 - k, UiStyle.DEVIATION);
        }
        g.fill(x + 5, y + 1, x + 6, y + 4, UiStyle.AMBER_LIGHT);
        g.fill(x + 4, y + 4, x + 5, y + 6, UiStyle.AMBER_LIGHT);
        g.fill(x + 5, y + 6, x + 6, y + 9, UiStyle.AMBER_LIGHT);
    }

    /** Экран заморозки: затемнение и таймер по центру. */
    public static void renderFreeze(GuiGraphics g, DeltaTracker delta) {
        if (!ClientSoulState.frozen()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x7A3A3A44);
        Component text = Component.translatable("uniquesoul.hud.frozen",
                String.format(Locale.ROOT, "%.1f", ClientSoulState.frozenTicks() / 20.0));
        int w = mc.font.width(text);
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2 - 30;
        // The backing box pads the text by 6 pixels and sits 30 pixels above the screen centre.
        g.fill(cx - w / 2 - 6, cy - 4, cx + w / 2 + 6, cy + 12, 0xD030203F);
        g.drawString(mc.font, text, cx - w / 2, cy, UiStyle.TEXT, false);
    }
}
