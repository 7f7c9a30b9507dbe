/*
 * Shows one synthesis station from a server-supplied tag: required materials with counts, the
 * stability and compatibility of the chosen form, the risk and loss percentages, and one button
 * per offered form. The constructor picks the first form in "forms", and a form button changes the
 * choice and rebuilds the widgets. build() derives the start button's state from "schematic", the
 * material counts and the choice. draw() reads the same tag each frame. The start button sends the
 * "synthesize" action with the tag's "pos" and the chosen form name.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The synthesis screen. The player picks the form and starts with the button; stability,
 * compatibility and loss values come from the server data. */
public class SynthesisScreen extends WorldScreens.Base {
    /**
     * The form name to synthesize. It stays empty when the tag offers no forms, which keeps the
     * start button disabled and makes chosenForm() return null.
     */
    private String chosen = "";

    public SynthesisScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("uniquesoul.screen.synthesis"), data, parent, 340, 220);
        // getList with the compound type returns an empty list when "forms" is absent, so a tag
        // without forms simply leaves nothing chosen.
        ListTag forms = data.getList("forms", Tag.TAG_COMPOUND);
        if (!forms.isEmpty()) {
            chosen = forms.getCompound(0).getString("form");
        }
    }

    @Override
    public String kind() {
        return "synthesis";
    }

    /**
     * True only if every material has at least its "need". An empty or missing "materials" list
     * counts as ready.
     */
    private boolean materialsReady() {
        for (Tag t : data.getList("materials", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            if (m.getInt("have") < m.getInt("need")) {
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    protected void build() {
        ListTag forms = data.getList("forms", Tag.TAG_COMPOUND);
        // The form column is 110 wide with a 12-pixel right margin, so it ends 12 pixels inside
        // the right edge. Each button sits 30 pixels below the previous one.
        int fx = left + innerW() - 12 - 110;
        for (int i = 0; i < forms.size(); i++) {
            CompoundTag f = forms.getCompound(i);
            String form = f.getString("form");
            Component label = Component.translatable("uniquesoul.form." + form.toLowerCase(Locale.ROOT));
            // A button is primary only while its form equals chosen. Pressing one stores the form
            // and rebuilds the widgets so the highlight moves.
            addRenderableWidget(new Widgets.SoulButton(fx, top + 40 + i * 30, 110, label,
                    form.equals(chosen), b -> {
                        chosen = form;
                        rebuildWidgets();
                    }));
        }
        // The start button: tooltip explains why it's not active.
        int by = top + innerH() - 26;
        // The two bottom buttons share the width minus 28 pixels: a 12-pixel margin on each side
        // and a 4-pixel gap. The close button starts at left+16+bw and ends at left+innerW-12.
        int bw = (innerW() - 28) / 2;
        Widgets.SoulButton start = addRenderableWidget(new Widgets.SoulButton(left + 12, by, bw,
                Component.translatable("uniquesoul.synthesis.start"), true,
                b -> WorldScreens.action("synthesize", data.getLong("pos"), chosen)));
        // Only the first unmet condition is reported, checked in this order: schematic, then
        // materials, then form. For example, a missing schematic hides a missing form.
        String reason = !data.getBoolean("schematic") ? "uniquesoul.synthesis.no_schematic"
                : !materialsReady() ? "uniquesoul.synthesis.missing"
                : chosen.isEmpty() ? "uniquesoul.synthesis.no_form" : null;
        // The button is created active and disabled here afterwards. The tooltip is attached only
        // while there is a reason.
        start.active = reason == null;
        if (reason != null) {
            start.setTooltip(Tooltip.create(Component.translatable(reason)));
        }
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 16 + bw, by, bw,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    protected void draw(GuiGraphics g) {
        int x = left + 12;
        int y = top + 26;
        if (!data.getBoolean("schematic")) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.synthesis.no_schematic"),
                    x, y, innerW() - 24, UiStyle.AMBER_LIGHT);
            return;
        }
        // Materials list.
        g.drawString(font, Component.translatable("uniquesoul.synthesis.materials"), x, y,
                UiStyle.TEXT_MUTED, false);
        y += 12;
        for (Tag t : data.getList("materials", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            // The registry id comes from the tag's "item" string and is parsed as given.
            ItemStack stack = new ItemStack(
                    BuiltInRegistries.ITEM.get(
                            ResourceLocation.parse(m.getString("item"))));
            g.renderItem(stack, x, y);
            boolean ok = m.getInt("have") >= m.getInt("need");
            // Only the shown "have" count is capped at 99, so 150 of 64 reads "99 / 64". The
            // colour test still uses the real count.
            g.drawString(font, Math.min(m.getInt("have"), 99) + " / " + m.getInt("need"),
                    x + 20, y + 5, ok ? UiStyle.RESONANCE : 0xFFEF7895, false);
            y += 20;
        }
        // Shell & stability.
        int cx = left + 12 + 96;
        int cy = top + 38;
        g.drawString(font, Component.translatable("uniquesoul.synthesis.shell"), cx, top + 26,
                UiStyle.TEXT_MUTED, false);
        CompoundTag f = chosenForm();
        // With no matching form, stability is 0: the bar is empty, the compatibility line is
        // skipped and risk shows 100.
        double stability = f == null ? 0 : f.getDouble("stability");
        UiStyle.inset(g, cx, cy, 92, 72);
        // Stability is treated as a fraction of the 68-pixel bar. At 0.75 the fill is 51 pixels
        // and rises from cy+70 up to cy+19.
        int fill = (int) (68 * stability);
        // The mask caps the alpha byte at 0x88 and keeps the colour bits, so the bar is
        // semi-transparent over the inset.
        g.fill(cx + 2, cy + 70 - fill, cx + 90, cy + 70, UiStyle.argb(0x35CFCC) & 0x88FFFFFF);
        g.drawString(font, Component.translatable("uniquesoul.synthesis.stability",
                Math.round(stability * 100)), cx + 4, cy + 4, UiStyle.TEXT, false);
        if (f != null) {
            g.drawString(font, Component.translatable("uniquesoul.synthesis.compat",
                    Math.round(f.getDouble("compat") * 100)), cx + 4, cy + 16, UiStyle.TEXT_MUTED, false);
        }
        // Forms list header.
        g.drawString(font, Component.translatable("uniquesoul.synthesis.forms"),
                left + innerW() - 12 - 110, top + 26, UiStyle.TEXT_MUTED, false);
        // Risk text.
        int ry = top + 128;
        // The risk shows the complement of stability and the tag's "loss", both as percentages.
        // Stability 0.75 and loss 0.1 give 25 and 10.
        Component risk = Component.translatable("uniquesoul.synthesis.risk",
                Math.round((1.0 - stability) * 100), Math.round(data.getDouble("loss") * 100));
        UiStyle.wrapped(g, font, risk, x, ry, innerW() - 24, UiStyle.TEXT_MUTED);
        if (data.getBoolean("awakened")) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.synthesis.after"),
                    x, ry + 30, innerW() - 24, UiStyle.AMBER_LIGHT);
        }
    }

    /**
     * Linear search for the entry whose "form" equals chosen. If several match, the first is used,
     * and null means no match.
     */
    private CompoundTag chosenForm() {
        for (Tag t : data.getList("forms", Tag.TAG_COMPOUND)) {
            if (((CompoundTag) t).getString("form").equals(chosen)) {
                return (CompoundTag) t;
            }
        }
        return null;
    }
}
