/*
 * Renders a journal that reads everything from the `data` tag held by the base screen, through the
 * `build` and `draw` hooks it overrides. `build` lays out the tab buttons, an artifacts button and
 * a close button. Clicking a tab stores its index in `tab`, resets `scroll` and rebuilds the
 * widgets. `draw` paints a stage ribbon from `data`'s "stage", then regenerates the body lines
 * through `entries` on every call and draws them in a clipped area shifted up by `scroll`. The
 * `artifact` and `visited` helpers turn list entries in `data` into status lines for the tab
 * branches.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.JournalScales;
import dev.prirato.uniquesoul.world.ConditionTracker;
import dev.prirato.uniquesoul.world.PersonalConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * The journal: a stage ribbon across the top, four tabs on the side and a scrolling list of entries
 * built from the player's data. Soul axes are written as words rather than numbers, and key moments
 * are listed by name.
 */
public class JournalScreen extends WorldScreens.Base {
    /**
     * Order matters: `entries` switches on these names, the paths section tests `tab == 0` for
     * "soul", and "masters" is handled by the `default` branch.
     */
    private static final String[] TABS = {"soul", "keepers", "seekers", "masters"};
    /**
     * Order encodes progress: when "stage" matches index i, stages 0..i are all drawn as passed.
     * The lowercase name also forms the label's translation key.
     */
    private static final String[] STAGES = {"SIGN", "SEARCH", "AWAKENED", "MASTERY", "AWARENESS"};
    /**
     * Index into TABS. `build` does not reset it, so it survives `rebuildWidgets`.
     */
    private int tab;
    /**
     * Pixel offset subtracted from the body's first y; 0 shows the top.
     */
    private int scroll;

    public JournalScreen(CompoundTag data, Screen parent) {
        super(Component.translatable("uniquesoul.screen.journal"), data, parent, 380, 240);
    }

    @Override
    public String kind() {
        return "journal";
    }

    @Override
    protected void build() {
        for (int i = 0; i < TABS.length; i++) {
            // Copied per iteration so each lambda captures its own index.
            int index = i;
            addRenderableWidget(new Widgets.SoulButton(left + 12, top + 50 + i * 24, 92,
                    Component.translatable("uniquesoul.journal.tab." + TABS[i]), i == tab, b -> {
                tab = index;
                // Reset so a newly chosen tab opens at its top.
                scroll = 0;
                rebuildWidgets(); // the sidebar must redraw its selected tab, not just the body
            }));
        }
        // Placed 6 px below the last tab: 50 + 4 * 24 + 6 = 152 px below `top`.
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + 50 + TABS.length * 24 + 6, 92,
                Component.translatable("uniquesoul.journal.artifacts"), false,
                b -> WorldScreens.action("artifacts_open", 0, "")));
        setInitialFocus(addRenderableWidget(new Widgets.SoulButton(left + 12, top + innerH() - 26, 92,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose())));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only the sign of `dy` counts, so each wheel step moves 12 px. Scrolling up (positive
        // `dy`) lowers the offset, which is floored at 0. Always returns true, so the event is
        // consumed.
        scroll = Math.max(0, scroll - (int) Math.signum(dy) * 12);
        return true;
    }

    @Override
    protected void draw(GuiGraphics g) {
        // Progress ribbon across the top.
        String stage = data.getString("stage");
        // Stays -1 when "stage" is absent or matches no entry, so no segment is marked passed or
        // highlighted.
        int reached = -1;
        for (int i = 0; i < STAGES.length; i++) {
            if (STAGES[i].equals(stage)) {
                reached = i;
            }
        }
        // Equal segment width; for example, innerW() = 356 gives (356 - 24) / 5 = 66 px, drawn 62
        // px wide with a 4 px gap.
        int sw = (innerW() - 24) / STAGES.length;
        for (int i = 0; i < STAGES.length; i++) {
            int sx = left + 12 + i * sw;
            boolean passed = i <= reached;
            g.fill(sx, top + 24, sx + sw - 4, top + 40, passed ? 0xFF2B5C66 : UiStyle.INSET);
            if (i == reached) {
                UiStyle.corners(g, sx - 1, top + 23, 16, UiStyle.AMBER);
            }
            Component label = Component.translatable(
                    "uniquesoul.journal.stage." + STAGES[i].toLowerCase(Locale.ROOT));
            // The label, with a check mark when passed, is cut to sw - 8 px so it cannot run into
            // the next segment.
            g.drawString(font, font.plainSubstrByWidth((passed ? "✓ " : "") + label.getString(), sw - 8),
                    sx + 3, top + 28, passed ? UiStyle.TEXT : UiStyle.TEXT_MUTED, false);
        }

        // The body starts 100 px right of the sidebar column, whose buttons are 92 px wide.
        int x = left + 12 + 100;
        int width = left + innerW() - 12 - x;
        int areaTop = top + 48;
        int areaBottom = top + innerH() - 10;
        UiStyle.inset(g, x - 4, areaTop - 2, width + 8, areaBottom - areaTop + 4);
        // Clips entries scrolled above `areaTop` or past `areaBottom`. It must be paired with the
        // `disableScissor` below, or later drawing stays clipped.
        g.enableScissor(x - 3, areaTop - 1, x + width + 3, areaBottom + 1);
        int y = areaTop + 2 - scroll;
        for (Component line : entries()) {
            y = UiStyle.wrapped(g, font, line, x, y, width,
                    line.getStyle().getColor() == null ? UiStyle.TEXT_MUTED : UiStyle.TEXT) + 4;
        }
        g.disableScissor();
    }

    /**
     * Rebuilt from `data` on every draw, so changes to the tag show up in the next frame; list
     * order is display order.
     */
    private List<Component> entries() {
        List<Component> lines = new ArrayList<>();
        switch (TABS[tab]) {
            case "soul" -> {
                // The presence of "first_name" is what decides between the awakened lines and the
                // not-awakened line.
                if (data.contains("first_name")) {
                    lines.add(Component.translatable("uniquesoul.journal.awakening",
                            data.getString("first_name"),
                            Component.translatable("uniquesoul.path." + data.getString("path")))
                            .withStyle(s -> s.withColor(0xF3EBC7)));
                    lines.add(Component.translatable("uniquesoul.journal.spark",
                            Component.translatable("uniquesoul.spark.param." + data.getString("spark_param"))));
                    lines.add(Component.translatable("uniquesoul.journal.spark_line"));
                } else {
                    lines.add(Component.translatable("uniquesoul.journal.not_awakened"));
                }
                // Mastery, stored as "<kind>|<id>"; element kinds name an element, the rest an axis.
                String mastery = data.getString("mastery");
                if (!mastery.isEmpty()) {
                    String[] parts = mastery.split("\\|");
                    // Example: "x_element|y" resolves through uniquesoul.element.y, while "axis|y"
                    // resolves through uniquesoul.axis.y.
                    Component source = parts[0].endsWith("element")
                            ? Component.translatable("uniquesoul.element." + parts[1])
                            : Component.translatable("uniquesoul.axis." + parts[1]);
                    lines.add(Component.translatable("uniquesoul.journal.mastery", source));
                }
                if (data.getBoolean("awareness")) {
                    lines.add(Component.translatable("uniquesoul.journal.awareness"));
                }
                ListTag names = data.getList("names", Tag.TAG_STRING);
                if (!names.isEmpty()) {
                    lines.add(Component.translatable("uniquesoul.journal.names",
                            String.join(", ", names.stream().map(Tag::getAsString).toList())));
                }
                // The axes as words, not numbers.
                CompoundTag axes = data.getCompound("axes");
                lines.add(Component.translatable("uniquesoul.journal.axes")
                        .withStyle(s -> s.withColor(0xF3EBC7)));
                for (Axis a : Axis.values()) {
                    // A missing axis key reads as 0 and therefore maps to WORDS[0].
                    int level = axes.getInt(a.id());
                    lines.add(Component.translatable("uniquesoul.journal.axis",
                            Component.translatable("uniquesoul.axis." + a.id()),
                            Component.translatable("uniquesoul.journal.scale." + JournalScales.WORDS[level])));
                }
                // The moments by name, each at most once, up to sixteen.
                ListTag moments = data.getList("moments", Tag.TAG_STRING);
                if (!moments.isEmpty()) {
                    lines.add(Component.translatable("uniquesoul.journal.moments")
                            .withStyle(s -> s.withColor(0xF3EBC7)));
                    // `distinct` keeps the first occurrence of each name, and the limit of 16
                    // counts distinct names rather than raw entries.
                    moments.stream().map(Tag::getAsString).distinct().limit(16)
                            .forEach(m -> lines.add(Component.translatable("uniquesoul.moment." + m)));
                }
            }
            case "keepers" -> {
                lines.add(Component.translatable("uniquesoul.journal.keepers_intro"));
                // Each call adds lines only for matching entries in "artifacts"; an id with no
                // entry produces nothing.
                artifact(lines, "mirror");
                artifact(lines, "compass");
                lines.add(visited("hall"));
                lines.add(Component.translatable("uniquesoul.journal.records", data.getInt("records")));
                // "last_hint" already holds a translation key, so it is translated as-is rather
                // than prefixed.
                if (!data.getString("last_hint").isEmpty()) {
                    lines.add(Component.translatable("uniquesoul.journal.hint",
                            Component.translatable(data.getString("last_hint"))));
                }
                // Each deviation line shows collected versus total evidence; "transformed"
                // switches to the completed wording.
                for (Tag t : data.getList("deviations", Tag.TAG_COMPOUND)) {
                    CompoundTag d = (CompoundTag) t;
                    lines.add(Component.translatable(d.getBoolean("transformed")
                                    ? "uniquesoul.journal.deviation_done" : "uniquesoul.journal.deviation",
                            Component.translatable("uniquesoul.deviation." + d.getString("id")),
                            d.getInt("evidence"), d.getInt("evidence_total")));
                }
            }
            case "seekers" -> {
                lines.add(Component.translatable("uniquesoul.journal.seekers_intro"));
                lines.add(visited("court"));
                // When "condition" exists but `load` returns null, neither the condition line nor
                // the unknown line is added.
                if (data.contains("condition")) {
                    PersonalConditions.Condition c = ConditionTracker.load(data.getCompound("condition"));
                    if (c != null) {
                        lines.add(Component.translatable("uniquesoul.journal.condition", ConditionTracker.describe(c)));
                    }
                } else {
                    lines.add(Component.translatable("uniquesoul.journal.condition_unknown"));
                }
                lines.add(Component.translatable("uniquesoul.journal.solo.condition"));
                artifact(lines, "needle");
                artifact(lines, "bell");
                artifact(lines, "crown");
                lines.add(Component.translatable("uniquesoul.journal.solo.crown"));
            }
            // Reached by "masters", the only remaining tab name.
            default -> {
                lines.add(Component.translatable("uniquesoul.journal.masters_intro"));
                lines.add(visited("workshop"));
                lines.add(Component.translatable(data.getBoolean("schematic")
                        ? "uniquesoul.journal.schematic" : "uniquesoul.journal.schematic_unknown"));
                artifact(lines, "weight");
            }
        }
        // Known paths, listed on the soul tab only.
        ListTag paths = data.getList("paths", Tag.TAG_STRING);
        // Read for every tab but appended only on the soul tab, after all its other lines.
        if (!paths.isEmpty() && tab == 0) {
            lines.add(Component.translatable("uniquesoul.journal.paths",
                    String.join(", ", paths.stream()
                            .map(p -> Component.translatable("uniquesoul.path." + p.getAsString()).getString())
                            .toList())));
        }
        return lines;
    }

    /**
     * Scans every artifact entry, so an id listed twice adds two lines. Owned gives a colored
     * line, partial progress (have > 0) shows have/need, and otherwise the hint key is shown.
     */
    private void artifact(List<Component> lines, String id) {
        for (Tag t : data.getList("artifacts", Tag.TAG_COMPOUND)) {
            CompoundTag a = (CompoundTag) t;
            if (!a.getString("id").equals(id)) {
                continue;
            }
            Component name = Component.translatable(ArtifactsScreen.itemKey(id));
            if (a.getBoolean("owned")) {
                lines.add(Component.translatable("uniquesoul.journal.artifact_owned", name)
                        .withStyle(s -> s.withColor(0x35CFCC)));
            } else if (a.getInt("have") > 0) {
                lines.add(Component.translatable("uniquesoul.journal.artifact_way", name,
                        Component.translatable("uniquesoul.artifact.req." + id, a.getInt("have"), a.getInt("need"))));
            } else {
                lines.add(Component.translatable("uniquesoul.artifact.hint." + id));
            }
        }
    }

    private Component visited(String id) {
        boolean known = data.getList("visited", Tag.TAG_STRING).stream()
                .anyMatch(t -> t.getAsString().equals(id));
        // An unvisited place uses its own per-id key rather than the generic visited text.
        return known ? Component.translatable("uniquesoul.journal.visited",
                Component.translatable("uniquesoul.structure." + id))
                : Component.translatable("uniquesoul.journal.unknown_place." + id);
    }
}
