/*
 * Lists the deviations from the data tag, one selectable button each, and shows the chosen one's
 * state, gift and cost, optional underside numbers and evidence progress. Suppress and Transform
 * send the deviation id to the server through WorldScreens.action. Each is disabled with a tooltip
 * naming the first requirement that is not met. build and draw both go through current(), which
 * clamps the shared selected index, so a shorter list from the server still points at a valid
 * entry.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.Texts;
import dev.prirato.uniquesoul.client.UiStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class OvercomeScreen extends WorldScreens.Base {
    /**
     * Index into the deviations list; after new data arrives it can exceed the list until
     * current() clamps it.
     */
    private int selected;

    public OvercomeScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("uniquesoul.screen.overcome"), data, parent, 360, 236);
    }

    @Override
    public String kind() {
        return "overcome";
    }

    private ListTag deviations() {
        return data.getList("deviations", Tag.TAG_COMPOUND);
    }

    private CompoundTag current() {
        ListTag list = deviations();
        // Returns null for an empty list; callers then show only the close button or the "none"
        // text.
        if (list.isEmpty()) return null;
        selected = Math.min(selected, list.size() - 1);
        return list.getCompound(selected);
    }

    @Override
    protected void build() {
        ListTag list = deviations();
        for (int i = 0; i < list.size(); i++) {
            int index = i;
            String id = list.getCompound(i).getString("id");
            addRenderableWidget(new Widgets.SoulButton(left + 12, top + 24 + i * 22, 100,
                Component.translatable("uniquesoul.deviation." + id), i == selected, b -> {
                    selected = index;
                    rebuildWidgets();
                }));
        }
        CompoundTag d = current();
        // Three buttons share the inner width minus margins and gaps. The close button always
        // takes the third column, even when no deviation exists.
        int by = top + innerH() - 26, bw = (innerW() - 32) / 3;
        if (d != null) {
            String id = d.getString("id");
            boolean transformed = d.getBoolean("transformed");
            var suppress = addRenderableWidget(new Widgets.SoulButton(left + 12, by, bw,
                Component.translatable("uniquesoul.overcome.suppress"), false,
                b -> WorldScreens.action("suppress", 0, id)));
            // An active suppression is checked before stabilizers, so its message wins. When
            // nothing blocks, the tooltip shows the hint with the minutes value.
            String why = d.getLong("suppressed_left") > 0 ? "uniquesoul.overcome.already_suppressed"
                : data.getInt("stabilizers") <= 0 ? "uniquesoul.overcome.need_stabilizer" : null;
            suppress.active = why == null;
            suppress.setTooltip(Tooltip.create(Component.translatable(
                why != null ? why : "uniquesoul.overcome.suppress_hint", data.getInt("minutes"))));
            var transform = addRenderableWidget(new Widgets.SoulButton(left + 16 + bw, by, bw,
                Component.translatable("uniquesoul.overcome.transform"), true,
                b -> WorldScreens.action("transform", 0, id)));
            // Counts the evidence entries flagged as found.
            int found = 0;
            for (Tag t : d.getList("evidence", Tag.TAG_COMPOUND)) {
                if (((CompoundTag) t).getBoolean("found")) found++;
            }
            // The weight flag counts only when exactly two are found. It then stands in for the
            // third piece of evidence and also drops the ritual place requirement. With 2 found
            // and weight set, Transform is enabled with the weight tooltip; with 3 found and no
            // ritual place, it shows need_place.
            boolean weight = found == 2 && data.getBoolean("weight");
            String reason = transformed ? "uniquesoul.overcome.already_transformed"
                : found < 3 && !weight ? "uniquesoul.overcome.need_evidence"
                : !weight && !data.getBoolean("ritual_place") ? "uniquesoul.overcome.need_place" : null;
            transform.active = reason == null;
            if (reason == null && weight) {
                transform.setTooltip(Tooltip.create(Component.translatable("uniquesoul.overcome.weight_tip")));
            }
            if (reason != null) transform.setTooltip(Tooltip.create(Component.translatable(reason)));
        }
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 20 + bw * 2, by, bw,
            Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    protected void draw(GuiGraphics g) {
        CompoundTag d = current();
        int x = left + 12 + 108, width = left + innerW() - 12 - x, y = top + 24;
        if (d == null) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overcome.none"), left + 12, y,
                innerW() - 24, UiStyle.TEXT_MUTED);
            return;
        }
        String id = d.getString("id");
        boolean transformed = d.getBoolean("transformed");
        long suppressedLeft = d.getLong("suppressed_left");
        // The argument is suppressed_left divided by 1200 using integer division, so 3599 gives 2.
        g.drawString(font, Component.translatable(transformed ? "uniquesoul.overcome.state_transformed"
                : suppressedLeft > 0 ? "uniquesoul.overcome.state_suppressed" : "uniquesoul.overcome.state_active",
                suppressedLeft / 1200), x, y,
            transformed ? UiStyle.RESONANCE : suppressedLeft > 0 ? UiStyle.AMBER_LIGHT : UiStyle.DEVIATION, false);
        y += 12;
        g.drawString(font, Component.translatable("uniquesoul.overcome.now"), x, y, UiStyle.TEXT, false);
        g.drawString(font, Component.translatable("uniquesoul.overcome.after"), x + width / 2, y, UiStyle.TEXT, false);
        y += 11;
        // wrapped returns the y below the drawn text. That chains gift then cost in the left
        // column, while the right column starts at the same y.
        int h1 = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.deviation." + id + ".gift"),
            x, y, width / 2 - 4, UiStyle.RESONANCE);
        h1 = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.deviation." + id + ".cost"),
            x, h1 + 1, width / 2 - 4, UiStyle.COST);
        int h2 = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overcome.after_text"),
            x + width / 2, y, width / 2, UiStyle.TEXT_MUTED);
        // Continues below whichever column ended lower.
        y = Math.max(h1, h2) + 2;
        // Underside details are drawn only when the entry has an under_damage key.
        if (d.contains("under_damage")) {
            String name = ClientSoulState.russian() ? d.getString("under_ru") : d.getString("under_en");
            Component under = Component.translatable("uniquesoul.overcome.underside", name,
                Texts.damage(d.getDouble("under_damage")), Texts.value(d.getDouble("under_duration")),
                Texts.damage(d.getDouble("scar_damage")), Texts.value(d.getDouble("scar_duration")));
            y = UiStyle.wrapped(g, font, under, x, y, width, UiStyle.TEXT_MUTED) + 4;
        }
        g.drawString(font, Component.translatable("uniquesoul.overcome.evidence"), x, y, UiStyle.TEXT, false);
        y += 11;
        for (Tag t : d.getList("evidence", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            Component what = Component.translatable("uniquesoul.evidence_hint." + e.getString("type"),
                valueOf(e), e.getInt("count"));
            // step receives 2 for found evidence and 1 for evidence not yet found.
            y = step(g, x, y, width, what, e.getBoolean("found") ? 2 : 1);
        }
        // The start is capped at 42 above the inner bottom, which keeps the line clear of the
        // button row drawn at 26 above it.
        UiStyle.wrapped(g, font, Component.translatable("uniquesoul.overcome.core_safe"), x,
            Math.min(y + 4, top + innerH() - 42), width, UiStyle.TEXT_MUTED);
    }

    private static Component valueOf(CompoundTag e) {
        String v = e.getString("value");
        return switch (e.getString("type")) {
            case "visit_structure" -> Component.translatable("uniquesoul.structure." + v);
            // Biome and dimension ids swap ':' for '.' in the key, so "minecraft:the_nether"
            // becomes "uniquesoul.dimension.minecraft.the_nether".
            case "visit_biome" -> Component.translatable("uniquesoul.biome_tag." + v.replace(':', '.'));
            // Item values are parsed as resource locations and shown under the item's own
            // description key.
            case "obtain_item" -> Component.translatable(BuiltInRegistries.ITEM.get(ResourceLocation.parse(v)).getDescriptionId());
            case "visit_dimension" -> Component.translatable("uniquesoul.dimension." + v.replace(':', '.'));
            // Any other type shows the count itself.
            default -> Component.literal(Integer.toString(e.getInt("count")));
        };
    }
}
