/*
 * Shows the artifacts from the "artifacts" list in the NBT data the screen was opened with, as a
 * grid of square slot buttons in three columns beside a detail panel for the selected entry. build
 * creates the slot, use and back buttons, and draw paints icons and the panel at the same grid
 * coordinates, so the two must keep the same layout formulas. Clicking a slot stores its index and
 * rebuilds the widgets to move the highlight. An entry that is neither owned nor has any progress
 * is unknown: its name and effect stay hidden and only a hint shows. The use button sends an
 * "artifact_use" action and is disabled, with a tooltip giving the reason, until the artifact can
 * be used.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.world.Artifact;
import dev.prirato.uniquesoul.world.ArtifactItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Grid of the artifacts with a detail panel for the selected one. Artifacts not yet
 *  discovered hide their name and effect. */
public class ArtifactsScreen extends WorldScreens.Base {
    /**
     * Slots are 34 px squares with 6 px gaps, so grid positions step by 40 px.
     */
    private static final int SLOT = 34;
    private static final int GAP = 6;
    /**
     * Index into the artifact list; it starts at 0 and can exceed the list size, which build and
     * draw both check before reading.
     */
    private int selected;

    public ArtifactsScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("uniquesoul.screen.artifacts"), data, parent, 384, 236);
    }

    @Override
    public String kind() {
        return "artifacts";
    }

    private List<CompoundTag> list() {
        List<CompoundTag> out = new ArrayList<>();
        // Requesting TAG_COMPOUND makes getList return only compound entries, so each element can
        // be cast, and a missing key gives an empty list.
        for (Tag t : data.getList("artifacts", Tag.TAG_COMPOUND)) out.add((CompoundTag) t);
        return out;
    }

    /** Maps an artifact id to its display item. */
    static ItemStack icon(String id) {
        // Any id not listed, including an empty one, shows the LAST_WORD_WEIGHT item.
        ArtifactItem item = switch (id) {
            case "mirror" -> ModRegistries.FACELESS_MIRROR.get();
            case "needle" -> ModRegistries.FIRST_NAME_NEEDLE.get();
            case "bell" -> ModRegistries.UNSPOKEN_BELL.get();
            case "compass" -> ModRegistries.LOST_STEP_COMPASS.get();
            case "crown" -> ModRegistries.EMPTY_CROWN.get();
            default -> ModRegistries.LAST_WORD_WEIGHT.get();
        };
        return new ItemStack(item);
    }

    static String itemKey(String id) {
        // The item's translation key doubles as the artifact's display name in the tooltip and the
        // panel.
        return icon(id).getDescriptionId();
    }

    /** An artifact is unknown while it is not owned and no progress towards it exists. */
    private static boolean unknown(CompoundTag a) {
        // Missing keys read as false and 0, so an entry with only an id counts as unknown.
        return !a.getBoolean("owned") && a.getInt("have") == 0;
    }

    @Override
    protected void build() {
        List<CompoundTag> list = list();
        for (int i = 0; i < list.size(); i++) {
            int index = i;
            // Column is i % 3 and row is i / 3, e.g. i = 4 gives column 1, row 1, at left + 54 and
            // top + 70.
            int x = left + 14 + (i % 3) * (SLOT + GAP);
            int y = top + 30 + (i / 3) * (SLOT + GAP);
            Widgets.SoulButton b = addRenderableWidget(new Widgets.SoulButton(x, y, SLOT, Component.empty(),
                    i == selected, btn -> { selected = index; rebuildWidgets(); }));
            // The button is made with only a width, so setting its height makes the slot square.
            b.setHeight(SLOT);
            CompoundTag a = list.get(i);
            b.setTooltip(Tooltip.create(unknown(a)
                    ? Component.translatable("uniquesoul.artifact.unknown")
                    : Component.translatable(itemKey(a.getString("id")))));
        }
        int bw = 96;
        int by = top + innerH() - 28;
        if (selected < list.size()) {
            CompoundTag a = list.get(selected);
            Widgets.SoulButton use = addRenderableWidget(new Widgets.SoulButton(
                    left + innerW() / 2 - bw - 4, by, bw,
                    Component.translatable("uniquesoul.artifact.use"), true,
                    b -> WorldScreens.action("artifact_use", 0L, a.getString("id"))));
            // Checks run in order and the first failure gives the reason: not owned, then broken,
            // then used, then not carried. A null reason enables the button; charges and tuning
            // are not checked here.
            String reason = !a.getBoolean("owned") ? "uniquesoul.artifact.not_owned"
                    : a.getBoolean("broken") ? "uniquesoul.artifact.broken"
                    : a.getBoolean("used") ? "uniquesoul.artifact.memorial"
                    : !a.getBoolean("carried") ? "uniquesoul.artifact.not_carried" : null;
            use.active = reason == null;
            if (reason != null) use.setTooltip(Tooltip.create(Component.translatable(reason)));
        }
        // Back gets initial focus whether or not a use button exists.
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(
                left + innerW() / 2 + 4, by, bw,
                Component.translatable("uniquesoul.button.back"), false, b -> onClose())));
    }

    @Override
    protected void draw(GuiGraphics g) {
        List<CompoundTag> list = list();
        // The frame covers three columns and two rows: 3 × 40 + 6 = 126 px wide and 86 px tall.
        UiStyle.inset(g, left + 8, top + 24, 3 * (SLOT + GAP) + GAP, 2 * (SLOT + GAP) + GAP);
        for (int i = 0; i < list.size(); i++) {
            int x = left + 14 + (i % 3) * (SLOT + GAP);
            int y = top + 30 + (i / 3) * (SLOT + GAP);
            CompoundTag a = list.get(i);
            g.pose().pushPose();
            // The offset SLOT / 2 − 12 = 5 centres the 16 px icon, scaled 1.5 times to 24 px, in
            // the 34 px slot. A z of 200 keeps it above the slot button.
            g.pose().translate(x + SLOT / 2f - 12, y + SLOT / 2f - 12, 200); // centre the 24px icon in the slot
            g.pose().scale(1.5f, 1.5f, 1f);
            g.renderItem(icon(a.getString("id")), 0, 0);
            g.pose().popPose();
            if (unknown(a)) {
                // Unknown: cover the icon.
                g.fill(x + 3, y + 3, x + SLOT - 3, y + SLOT - 3, 0xC0171321);
                g.drawCenteredString(font, "?", x + SLOT / 2, y + SLOT / 2 - 4, UiStyle.TEXT_MUTED);
            } else if (a.getBoolean("owned")) {
                g.pose().pushPose();
                // A z of 300 draws the check mark above the item rendered at 200.
                g.pose().translate(0, 0, 300);
                g.drawString(font, "\u2713", x + SLOT - 9, y + SLOT - 11, UiStyle.RESONANCE, false);
                g.pose().popPose();
            }
        }

        // Without a valid selection, such as with an empty list, the detail panel is not drawn.
        if (selected >= list.size()) return;
        CompoundTag a = list.get(selected);
        String id = a.getString("id");
        // The panel starts right of the three grid columns, at left + 14 + 120 + 6 = left + 140.
        int px = left + 14 + 3 * (SLOT + GAP) + 6;
        int pw = left + innerW() - 10 - px;
        int pt = top + 24;
        // Leaves 36 px at the bottom for the buttons that build places at innerH − 28.
        int ph = innerH() - 24 - 36;
        UiStyle.inset(g, px - 4, pt, pw + 8, ph);

        // Illustration on the right, text to the left of it.
        int ill = 48;
        // The 48 px illustration matches the 16 px item drawn at three times scale.
        int ix = px + pw - ill - 2;
        g.fill(ix - 2, pt + 4, ix + ill + 2, pt + 8 + ill, UiStyle.CANVAS);
        g.pose().pushPose();
        g.pose().translate(ix, pt + 6, 200);
        g.pose().scale(3f, 3f, 1f); // 16px -> 48
        g.renderItem(icon(id), 0, 0);
        g.pose().popPose();
        // Covers the large icon of an unknown artifact just as the grid slot is covered.
        if (unknown(a)) g.fill(ix - 2, pt + 4, ix + ill + 2, pt + 8 + ill, 0xC0171321);

        int tw = pw - ill - 10;
        int y = pt + 6;
        Component name = unknown(a)
                ? Component.translatable("uniquesoul.artifact.unknown")
                : Component.translatable(itemKey(id));
        g.drawString(font, name, px, y, UiStyle.AMBER_LIGHT, false);
        y += 12;
        g.fill(px, y, px + tw, y + 1, UiStyle.BORDER);
        y += 5;
        if (unknown(a)) {
            // Unknown artifacts only show a hint.
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.artifact.hint." + id),
                    px, y, tw, UiStyle.TEXT_MUTED);
            return;
        }
        // Known artifacts: legend in italics, then the effect.
        // State is conveyed by text and numbers; colour is auxiliary.
        y = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.artifact.legend." + id)
                                .withStyle(s -> s.withItalic(true)), px, y, tw, UiStyle.TEXT_MUTED) + 4;
        y = Math.max(y, pt + 8 + ill + 4); // effect text starts below the illustration
        // The effect text uses the full panel width because it starts below the illustration.
        y = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.artifact.effect." + id),
                px, y, pw, UiStyle.TEXT) + 4;
        Component state;
        int color = UiStyle.RESONANCE;
        if (!a.getBoolean("owned")) {
            state = Component.translatable("uniquesoul.artifact.req." + id,
                    a.getInt("have"), a.getInt("need"));
            color = UiStyle.TEXT_MUTED;
        } else if (a.getBoolean("broken")) {
            state = Component.translatable("uniquesoul.artifact.state.broken");
            color = 0xFFEF7895;
        } else if (a.getBoolean("used")) {
            state = Component.translatable("uniquesoul.artifact.state.memorial");
            color = UiStyle.TEXT_MUTED;
        } else if (a.getInt("max_charges") > 0 && a.getInt("charges") <= 0) {
            // Out of charges.
            state = Component.translatable("uniquesoul.artifact.state.no_charges");
            color = 0xFFEF7895;
        } else if (a.getLong("tuning") > 0) {
            // The tuning value is shown divided by 1200 and never below 1, e.g. 3000 shows 2 and
            // 600 shows 1.
            state = Component.translatable("uniquesoul.artifact.state.tuning",
                    Math.max(1, a.getLong("tuning") / 1200));
            color = UiStyle.AMBER_LIGHT;
        } else {
            state = Component.translatable("uniquesoul.artifact.state.ready");
        }
        int sx = px;
        // Draws one 8 px pip per charge slot on an 11 px pitch, filled while i < charges. The
        // state text then shifts right by max_charges × 11 + 4, e.g. 37 px for three charges.
        if (a.getBoolean("owned") && a.getInt("max_charges") > 0) {
            for (int i = 0; i < a.getInt("max_charges"); i++) {
                boolean full = i < a.getInt("charges");
                int cx = sx + i * 11;
                g.fill(cx, y, cx + 8, y + 8, full ? UiStyle.RESONANCE : UiStyle.INSET);
                g.fill(cx + 1, y + 1, cx + 7, y + 7, full ? UiStyle.RESONANCE_DARK : UiStyle.CANVAS);
            }
            sx += a.getInt("max_charges") * 11 + 4;
        }
        // Narrowing the width by the pip offset keeps the wrapped state text inside the panel.
        y = UiStyle.wrapped(g, font, state, sx, y, pw - (sx - px), color) + 3;
        // The hint appears for owned artifacts that are not carried and not yet used, and names
        // the shard count needed to reclaim.
        if (a.getBoolean("owned") && !a.getBoolean("carried") && !a.getBoolean("used")) {
            // Hint on how to reclaim an owned artifact that is not carried.
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.artifact.reclaim_hint",
                    Artifact.RECLAIM_SHARDS), px, y, pw, UiStyle.TEXT_MUTED);
        }
    }
}
