/*
 * Lets the player pick one of four soul parameters, step through the values the server listed for
 * it, request a preview and then apply it. The buttons send "needle_preview" or "needle_apply"
 * with a "PARAM|value" string. The server's reply arrives through refresh, which replaces data and
 * rebuilds the widgets. The param and option fields are the only local state, and options, value
 * and previewMatches all read them, so every change to them is followed by rebuildWidgets. Apply
 * stays disabled until the stored preview equals the current selection and charges remain.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public class NeedleScreen extends WorldScreens.Base {
    /**
     * Entries set the button order from top to bottom, serve as keys into the "options" tag and
     * are the text sent to the server before the '|'.
     */
    private static final String[] PARAMS = {"CONDITION", "MANNER", "SECOND_ELEMENT", "SECOND_OBJECT"};
    /**
     * Index into PARAMS; option indexes the list that options() returns for this param.
     */
    private int param;
    private int option;

    public NeedleScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("uniquesoul.screen.needle"), data, parent, 360, 236);
        CompoundTag preview = data.getCompound("preview");
        // A stored preview restores its selection when the screen reopens. param must be set
        // before options() runs because options() reads it, and indexOf's -1 for a value no longer
        // listed falls back to the first option.
        if (!preview.isEmpty()) {
            for (int i = 0; i < PARAMS.length; i++) {
                if (PARAMS[i].equals(preview.getString("param"))) {
                    param = i;
                    option = Math.max(0, options().indexOf(preview.getString("value")));
                }
            }
        }
    }

    @Override
    public String kind() {
        return "needle";
    }

    @Override
    public void refresh(CompoundTag data) {
        this.data = data;
        // Clamps to the new list's last index, or to 0 when the list is empty; with options [a, b]
        // and option 4 the result is 1.
        option = Math.min(option, Math.max(0, options().size() - 1));
        rebuildWidgets();
    }

    private List<String> options() {
        // A missing "options" tag or key yields an empty list, so callers must cope with zero
        // options.
        ListTag l = data.getCompound("options").getList(PARAMS[param], Tag.TAG_STRING);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        return out;
    }

    private String value() {
        List<String> o = options();
        // Gives an empty string when there are no options, which valueName renders as the "none"
        // text.
        return o.isEmpty() ? "" : o.get(Math.min(option, o.size() - 1));
    }

    private boolean previewMatches() {
        CompoundTag p = data.getCompound("preview");
        // Both the param and the value must equal the preview's, so switching param or stepping to
        // another value hides the preview and disables Apply again.
        return !p.isEmpty() && PARAMS[param].equals(p.getString("param")) && value().equals(p.getString("value"));
    }

    static Component valueName(String param, String value) {
        if (value.isEmpty()) return Component.translatable("uniquesoul.needle.none");
        return switch (param) {
            case "CONDITION" -> Component.translatable("uniquesoul.condition." + value);
            case "MANNER" -> Component.translatable("uniquesoul.manner." + value);
            // The value "none" has its own key instead of an element key.
            case "SECOND_ELEMENT" -> "none".equals(value)
                ? Component.translatable("uniquesoul.needle.no_element")
                : Component.translatable("uniquesoul.element." + value);
            default -> Component.translatable("uniquesoul.object." + value);
        };
    }

    private String current(String p) {
        // Maps a param to the data key holding the soul's present value; those keys differ from
        // the PARAMS names.
        return switch (p) {
            case "CONDITION" -> data.getString("condition");
            case "MANNER" -> data.getString("manner");
            case "SECOND_ELEMENT" -> data.getString("element2");
            default -> data.getString("second_object");
        };
    }

    @Override
    protected void build() {
        int x = left + 12, y = top + 40;
        for (int i = 0; i < PARAMS.length; i++) {
            int index = i;
            Widgets.SoulButton b = addRenderableWidget(new Widgets.SoulButton(x, y + i * 24, 104,
                Component.translatable("uniquesoul.needle.param." + PARAMS[i].toLowerCase(Locale.ROOT)),
                i == param, btn -> {
                    param = index;
                    // Selecting a param restarts at its first option, because the old index
                    // belongs to another list.
                    option = 0;
                    rebuildWidgets();
                }));
            ListTag l = data.getCompound("options").getList(PARAMS[i], Tag.TAG_STRING);
            // A param with no options cannot be selected and shows why in a tooltip.
            b.active = !l.isEmpty();
            if (l.isEmpty()) b.setTooltip(Tooltip.create(Component.translatable("uniquesoul.needle.no_options")));
        }
        int vx = left + 128, vy = top + 58;
        // The arrow lambdas capture n and are inactive unless n > 1, so the modulo never divides
        // by zero. With n = 3, prev from 0 gives (0 - 1 + 3) % 3 = 2, and next from 2 gives 0.
        int n = options().size();
        Widgets.SoulButton prev = addRenderableWidget(new Widgets.SoulButton(vx, vy, 20, Component.literal("‹"), false,
            b -> { option = (option - 1 + n) % n; rebuildWidgets(); }));
        Widgets.SoulButton next = addRenderableWidget(new Widgets.SoulButton(left + innerW() - 32, vy, 20,
            Component.literal("›"), false, b -> { option = (option + 1) % n; rebuildWidgets(); }));
        prev.active = next.active = n > 1;
        int by = top + innerH() - 28, bw = 90;
        var preview = addRenderableWidget(new Widgets.SoulButton(left + 128, by, bw,
            Component.translatable("uniquesoul.needle.preview"), false,
            b -> WorldScreens.action("needle_preview", 0, PARAMS[param] + "|" + value())));
        // Needs at least one value; otherwise the message would carry only "PARAM|" with an empty
        // value.
        preview.active = n > 0;
        var apply = addRenderableWidget(new Widgets.SoulButton(left + 128 + bw + 6, by, bw,
            Component.translatable("uniquesoul.needle.apply"), true,
            b -> WorldScreens.action("needle_apply", 0, PARAMS[param] + "|" + value())));
        apply.active = previewMatches() && data.getInt("charges") > 0;
        // The missing-charges message takes priority over the missing-preview one.
        if (!apply.active) apply.setTooltip(Tooltip.create(Component.translatable(
            data.getInt("charges") <= 0 ? "uniquesoul.needle.no_charges" : "uniquesoul.needle.preview_first")));
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 12, by, 104,
            Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    protected void draw(GuiGraphics g) {
        g.drawString(font, Component.translatable("uniquesoul.needle.charges", data.getInt("charges"), 3),
            left + 12, top + 24, UiStyle.AMBER_LIGHT, false);
        int x = left + 128, w = left + innerW() - 12 - x;
        String p = PARAMS[param];
        g.drawString(font, Component.translatable("uniquesoul.needle.now", valueName(p, current(p))), x, top + 42,
            UiStyle.TEXT_MUTED, false);
        g.drawCenteredString(font, valueName(p, value()), x + w / 2, top + 64, UiStyle.TEXT);
        int top2 = top + 84, bottom = top + innerH() - 34;
        UiStyle.inset(g, x - 4, top2, w + 8, bottom - top2);
        int y = top2 + 4;
        CompoundTag preview = data.getCompound("preview");
        // Unless the preview matches exactly this selection, only a hint is drawn and the stat
        // rows are skipped.
        if (!previewMatches()) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.needle.preview_hint"), x, y, w, UiStyle.TEXT_MUTED);
            return;
        }
        AbilitySpec after = SoulSpecNbt.ability(preview.getCompound("primary"));
        // When the client has no spec yet, before falls back to after, so every row shows no
        // change.
        AbilitySpec before = ClientSoulState.spec() == null ? null : ClientSoulState.spec().primary();
        g.drawString(font, Component.translatable("uniquesoul.needle.primary", ClientSoulState.russian() ? after.nameRu() : after.nameEn()), x, y, UiStyle.TEXT,
            false);
        y += 11;
        y = row(g, x, y, w, "uniquesoul.needle.damage", before == null ? after.damage() : before.damage(), after.damage());
        y = row(g, x, y, w, "uniquesoul.needle.radius", before == null ? after.radius() : before.radius(), after.radius());
        y = row(g, x, y, w, "uniquesoul.needle.duration", before == null ? after.durationSeconds() : before.durationSeconds(),
            after.durationSeconds());
        // Cooldown is divided by 20 for display, so 100 becomes 5.
        y = row(g, x, y, w, "uniquesoul.needle.cooldown",
            (before == null ? after.cooldownTicks() : before.cooldownTicks()) / 20.0,
            after.cooldownTicks() / 20.0);
        // The second ability line appears only when the preview carries one.
        if (preview.contains("second")) {
            AbilitySpec second = SoulSpecNbt.ability(preview.getCompound("second"));
            g.drawString(font, Component.translatable("uniquesoul.needle.second", ClientSoulState.russian() ? second.nameRu() : second.nameEn(),
                Component.translatable("uniquesoul.object." + second.object().id())), x, y, UiStyle.TEXT_MUTED, false);
            y += 11;
        }
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.needle.fixed",
            Component.translatable("uniquesoul.form." + preview.getString("form")),
            Component.translatable("uniquesoul.principle." + preview.getString("principle"))), x, y + 2, w, UiStyle.RESONANCE);
    }

    /**
     * Draws a label and a right-aligned "before → after" pair, and returns the y for the next row
     * 10 pixels lower.
     */
    private int row(GuiGraphics g, int x, int y, int w, String key, double before, double after) {
        g.drawString(font, Component.translatable(key), x, y, UiStyle.TEXT_MUTED, false);
        String text = fmt(before) + " → " + fmt(after);
        int tone = key.endsWith(".damage") ? 0xFFF0524F : UiStyle.AMBER_LIGHT;
        // Differences under 0.005 count as unchanged and use the plain text colour; otherwise
        // damage rows get a red tone and the others amber.
        int color = Math.abs(after - before) < 0.005 ? UiStyle.TEXT : tone;
        g.drawString(font, text, x + w - font.width(text), y, color, false);
        return y + 10;
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals and others with one: 4.0 gives "4" and 2.5 gives
        // "2.5".
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
