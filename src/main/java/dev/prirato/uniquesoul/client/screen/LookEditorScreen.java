/*
 * An appearance editor screen that keeps the player's pending look as two pieces: a three-colour
 * palette array and a CompoundTag of overrides, both seeded from ClientSoulState in the
 * constructor. Every choice changes one of them and calls rebuildWidgets, which reruns init: init
 * re-centres the window, rebuilds the preview entity and recreates the tab buttons, the current
 * tab's controls, the preset row and Apply/Cancel. Widgets are drawn through render, which stores
 * the frame's GuiGraphics in current for the slot callbacks; renderBackground draws the window,
 * preview and each tab's fixed text. Apply sends request() and is disabled while problem() reports
 * a reason.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.SoulGenerator;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.net.SoulRules;
import dev.prirato.uniquesoul.player.SoulData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Appearance editor. Five slices — palette, block material, details, spark and
 * name — edited on one working copy and committed as a single
 * {@code LookRequest}. The form is not editable; it is only shown.
 */
public class LookEditorScreen extends Screen {
    /**
     * W and H size the window; PREVIEW_W is the width of the preview column on the left.
     */
    private static final int W = 380;
    private static final int H = 250;
    private static final int PREVIEW_W = 132;
    /**
     * A tab's index selects the branch in init and renderBackground; index 3 falls into the
     * default branch, the name tab.
     */
    private static final String[] TABS = {"palette", "material", "details", "name"};

    private final Screen parent;
    /**
     * Indices 0, 1 and 2 hold the primary, secondary and glow colours; the palette is kept out of
     * work and joins it only in request().
     */
    private final int[] palette = new int[3];
    /**
     * Override keys used here are "material", each detail slot name and "spark_color"; an absent
     * key means the generated value.
     */
    private CompoundTag work;
    /**
     * Survives rebuildWidgets because init reads it to choose which section to build.
     */
    private int tab;
    /**
     * Degrees passed to the portrait; the arrow buttons turn it by 30 and dragging by 2 per unit
     * of mouse movement.
     */
    private float yaw = 200.0f;
    private boolean dragging;
    private EmbodimentEntity preview;
    private int left;
    private int top;
    /**
     * Set in init to the look-data version last built from; tick compares against it to know when
     * to rebuild.
     */
    private int seenData = -1;
    // Graphics of the frame being drawn; slot renderers draw through it. Only assigned inside render()
    private GuiGraphics current;

    /**
     * Takes the palette from ClientSoulState only when it has exactly three entries, otherwise the
     * generated colours; with neither, all three stay 0. Work is a copy, so edits leave the client
     * state untouched until the server applies them. The look-data request asks the server for the
     * materials, details and presets the tabs read.
     */
    public LookEditorScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.look"));
        this.parent = parent;
        var spec = ClientSoulState.spec();
        int[] p = ClientSoulState.palette();
        if (p.length == 3) {
            System.arraycopy(p, 0, palette, 0, 3);
        } else if (spec != null) {
            palette[0] = spec.look().primaryColor();
            palette[1] = spec.look().secondaryColor();
            palette[2] = spec.look().glowColor();
        }
        this.work = ClientSoulState.lookOverride().copy();
        PacketDistributor.sendToServer(new Payloads.LookDataRequest());
    }

    /**
     * Content starts right of the preview: 12 margin + 132 preview + 10 gap, so left + 154.
     */
    private int contentX() {
        return left + 12 + PREVIEW_W + 10;
    }

    /**
     * With W = 380 this is 380 - 12 - 154 = 214 pixels.
     */
    private int contentW() {
        return left + W - 12 - contentX();
    }

    @Override
    protected void init() {
        // Recomputed on every rebuild, so a resize re-centres the window.
        left = (width - W) / 2;
        top = (height - H) / 2;
        seenData = ClientSoulState.lookDataVersion();
        // Runs on every rebuild, so each choice shows at once on the preview.
        refreshPreview();

        int tx = contentX();
        // With a content width of 214: (214 - 6) / 4 = 52 per tab, placed 54 apart, so the last
        // tab ends at exactly 162 + 52 = 214.
        int tw = (contentW() - 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            addRenderableWidget(new Widgets.SoulButton(tx + i * (tw + 2), top + 22, tw,
                    Component.translatable("uniquesoul.look.tab." + TABS[i]), i == tab, b -> {
                tab = index;
                rebuildWidgets();
            }));
        }

        // Only the current tab's controls exist; the others are dropped by the rebuild.
        switch (tab) {
            case 0 -> paletteSection();
            case 1 -> materialSection();
            case 2 -> detailSection();
            default -> nameSection();
        }

        // Turn buttons under the preview
        addRenderableWidget(new Widgets.SoulButton(left + 12, top + 22 + 150 + 4, 30,
                Component.literal("◀"), false, b -> yaw -= 30.0f));
        addRenderableWidget(new Widgets.SoulButton(left + 12 + PREVIEW_W - 30, top + 22 + 150 + 4, 30,
                Component.literal("▶"), false, b -> yaw += 30.0f));

        presets();

        // The bottom row is shared by the preset buttons and Apply/Cancel.
        int by = top + H - 26;
        // Checked only at build time; since every edit rebuilds, Apply's state stays current.
        String problem = problem();
        // Apply sits at left + 184 and Cancel at left + 278, both 90 wide.
        var apply = addRenderableWidget(new Widgets.SoulButton(left + W - 12 - 180 - 4, by, 90,
                Component.translatable("uniquesoul.button.apply"), true, b -> {
            // Sends the request and returns to the parent without waiting for the server's answer.
            PacketDistributor.sendToServer(new Payloads.LookRequest(request()));
            onClose();
        }));
        apply.active = problem == null;
        if (problem != null) {
            // The reason string doubles as the suffix of the tooltip's translation key.
            apply.setTooltip(Tooltip.create(Component.translatable("uniquesoul.reason." + problem)));
        }
        addRenderableWidget(new Widgets.SoulButton(left + W - 12 - 90, by, 90,
                Component.translatable("uniquesoul.button.cancel"), false, b -> onClose()));
    }

    /**
     * Builds three rows of swatches, one per palette entry, 40 pixels apart; within a row the
     * swatches wrap after 8 at 15-pixel steps.
     */
    private void paletteSection() {
        int x0 = contentX();
        for (int row = 0; row < 3; row++) {
            final int r = row;
            for (int i = 0; i < SoulRules.SWATCHES.size(); i++) {
                final int color = SoulRules.SWATCHES.get(i);
                final int sx = x0 + (i % 8) * 15;
                // Example: swatch 10 in row 1 sits at column 2 and sub-row 1, so sx = x0 + 30 and
                // sy = top + 58 + 40 + 15.
                final int sy = top + 58 + row * 40 + (i / 8) * 15;
                var name = Component.translatable("uniquesoul.palette.swatch",
                        "#" + String.format("%06X", color));
                // Swatch fill, with corner marks on the picked colour
                addRenderableWidget(new Widgets.SlotButton(sx, sy, 13, name, false, () -> {
                    // Draws through current, the GuiGraphics stored by render.
                    current.fill(sx + 2, sy + 2, sx + 11, sy + 11, UiStyle.argb(color));
                    if (palette[r] == color) {
                        // Marks every swatch whose colour equals this row's entry, so a colour
                        // listed twice in SWATCHES gets two marks.
                        UiStyle.corners(current, sx - 1, sy - 1, 15, UiStyle.AMBER);
                    }
                }, () -> {
                    palette[r] = color;
                    // The rebuild moves the corner marks and re-runs the cost check and preview.
                    rebuildWidgets();
                }));
            }
        }

        // Placed right of the 8 swatch columns (8 × 15 = 120, plus 8), taking the remaining 86
        // pixels; without a spec it does nothing.
        var reset = new Widgets.SoulButton(x0 + 128, top + 58, contentW() - 128,
                Component.translatable("uniquesoul.button.reset_palette"), false, b -> {
            var spec = ClientSoulState.spec();
            if (spec != null) {
                palette[0] = spec.look().primaryColor();
                palette[1] = spec.look().secondaryColor();
                palette[2] = spec.look().glowColor();
                rebuildWidgets();
            }
        });
        addRenderableWidget(reset);
    }

    private void materialSection() {
        var spec = ClientSoulState.spec();
        if (spec == null) {
            return;
        }
        int x0 = contentX();
        // With a content width of 214, 214 / 22 = 9 per row; at most 6 rows are shown, so entries
        // past 54 are not drawn.
        int perRow = Math.max(1, contentW() / 22);

        // The generated base is always on offer; other materials follow,
        // with the ones that cannot be taken shown dimmed
        List<CompoundTag> entries = new ArrayList<>();
        // A synthetic entry for the generated block, marked open, allowed and generated, always
        // comes first.
        CompoundTag generated = new CompoundTag();
        generated.putString("block", spec.look().materialBlock());
        generated.putBoolean("open", true);
        generated.putBoolean("allowed", true);
        generated.putBoolean("generated", true);
        entries.add(generated);
        for (Tag t : ClientSoulState.lookData().getList("materials", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            // Server entries for the generated block are skipped so it is not listed twice.
            if (!m.getString("block").equals(spec.look().materialBlock())) {
                entries.add(m);
            }
        }
        // Floored at 1, so a missing "threshold" key, read as 0, still gives a usable count.
        int threshold = Math.max(1, ClientSoulState.lookData().getInt("threshold"));
        for (int i = 0; i < Math.min(entries.size(), perRow * 6); i++) {
            CompoundTag m = entries.get(i);
            String block = m.getString("block");
            // A material can be picked only when it is both open and allowed.
            boolean open = m.getBoolean("open") && m.getBoolean("allowed");
            int sx = x0 + (i % perRow) * 22;
            int sy = top + 48 + (i / perRow) * 22;
            // An empty "material" override means the generated block is the selection.
            String selected = work.getString("material").isEmpty()
                    ? spec.look().materialBlock() : work.getString("material");
            Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block));
            var name = Component.translatable(b.getDescriptionId());
            // The last argument here is true for materials that cannot be picked; their clicks do
            // nothing and their icon gets a dark overlay.
            var slot = new Widgets.SlotButton(sx, sy, 20, name, !open, () -> {
                current.renderItem(new ItemStack(b.asItem()), sx + 2, sy + 2);
                if (!open) {
                    current.fill(sx + 2, sy + 2, sx + 18, sy + 18, 0xB0171321);
                }
            }, () -> {
                if (open) {
                    if (m.getBoolean("generated")) {
                        // Picking the generated block removes the override instead of storing its
                        // name, so the request carries no material.
                        work.remove("material");
                    } else {
                        work.putString("material", block);
                    }
                    rebuildWidgets();
                }
            });
            slot.selected = block.equals(selected);
            Component tip;
            if (!m.getBoolean("allowed")) {
                tip = Component.translatable("uniquesoul.look.material_forbidden", name);
            } else if (!open) {
                // Shows how many more are needed: with a threshold of 64 and a count of 40, 64 -
                // 40 = 24; never below 0.
                tip = Component.translatable("uniquesoul.look.material_more", name,
                        Math.max(0L, (long) threshold - m.getLong("count")));
            } else {
                tip = name;
            }
            slot.setTooltip(Tooltip.create(tip));
            addRenderableWidget(slot);
        }
    }

    /**
     * Each detail slot with options gets a row of back/forward buttons 24 pixels apart;
     * renderBackground walks the same slots with the same skip so its labels land on these rows.
     */
    private void detailSection() {
        var spec = ClientSoulState.spec();
        if (spec == null) {
            return;
        }
        int x0 = contentX();
        int y = top + 48;
        for (String slot : LookTags.DETAILS) {
            List<CompoundTag> options = details(slot);
            if (options.isEmpty()) {
                continue; // nothing to choose for this slot
            }
            var prev = new Widgets.SoulButton(x0 + 70, y, 20,
                    Component.literal("◀"), false, b -> cycle(slot, options, -1));
            var next = new Widgets.SoulButton(x0 + contentW() - 20, y, 20,
                    Component.literal("▶"), false, b -> cycle(slot, options, 1));
            addRenderableWidget(prev);
            addRenderableWidget(next);
            y += 24;
        }

        // Spark colour cycles through the swatches far enough from the reserved colour
        int sparkY = y;
        addRenderableWidget(new Widgets.SoulButton(x0 + 70, sparkY, 20,
                Component.literal("◀"), false, b -> cycleSpark(-1)));
        addRenderableWidget(new Widgets.SoulButton(x0 + contentW() - 20, sparkY, 20,
                Component.literal("▶"), false, b -> cycleSpark(1)));
    }

    private void nameSection() {
        var rename = new Widgets.SoulButton(contentX(), top + 80, contentW(),
                Component.translatable("uniquesoul.button.rename"), false,
                b -> minecraft.setScreen(new RenameScreen(this, "soul", false)));
        addRenderableWidget(rename);
    }

    /**
     * Keeps the server's order, which is the order cycle() steps through.
     */
    private static List<CompoundTag> details(String slot) {
        List<CompoundTag> result = new ArrayList<>();
        for (Tag t : ClientSoulState.lookData().getList("details", Tag.TAG_COMPOUND)) {
            CompoundTag d = (CompoundTag) t;
            if (d.getString("slot").equals(slot)) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * An override wins; otherwise mask and ornament fall back to the generated value, and any
     * other slot, or any slot without a spec, to 0.
     */
    private int variant(String slot) {
        var spec = ClientSoulState.spec();
        if (work.contains(slot)) {
            return work.getInt(slot);
        }
        return "mask".equals(slot) && spec != null ? spec.look().mask()
                : "ornament".equals(slot) && spec != null ? spec.look().ornament() : 0;
    }

    /**
     * Finds the current variant's position (the last match wins; with no match it starts from 0)
     * and steps around the list. Example with 3 options: at 2 and step +1 gives floorMod(3, 3) =
     * 0; at 0 and step -1 gives 2.
     */
    private void cycle(String slot, List<CompoundTag> options, int step) {
        int at = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getInt("variant") == variant(slot)) {
                at = i;
            }
        }
        int next = Math.floorMod(at + step, options.size());
        work.putInt(slot, options.get(next).getInt("variant"));
        rebuildWidgets();
    }

    /**
     * The override if present, else the generated spark colour, else 0 without a spec.
     */
    private int spark() {
        var spec = ClientSoulState.spec();
        return work.contains("spark_color") ? work.getInt("spark_color")
                : spec == null ? 0 : spec.look().sparkColor();
    }

    /**
     * Only swatches at least COST_COLOR_MIN_DISTANCE from COST_COLOR can be chosen. A current
     * colour not in that list gives indexOf -1, clamped to 0, so stepping starts from the first
     * allowed swatch.
     */
    private void cycleSpark(int step) {
        List<Integer> allowed = new ArrayList<>();
        for (int c : SoulRules.SWATCHES) {
            if (SoulGenerator.colorDistance(c, SoulGenerator.COST_COLOR) >= SoulGenerator.COST_COLOR_MIN_DISTANCE) {
                allowed.add(c);
            }
        }
        int at = Math.max(0, allowed.indexOf(spark()));
        work.putInt("spark_color", allowed.get(Math.floorMod(at + step, allowed.size())));
        rebuildWidgets();
    }

    /**
     * One load button and one save button per preset slot, 58 pixels apart; slots beyond the
     * server's list are empty tags, so their load button is disabled.
     */
    private void presets() {
        ListTag presets = ClientSoulState.lookData().getList("presets", Tag.TAG_COMPOUND);
        int by = top + H - 26;
        for (int i = 0; i < SoulData.PRESETS; i++) {
            final int index = i;
            CompoundTag preset = i < presets.size() ? presets.getCompound(i) : new CompoundTag();
            int x = left + 12 + i * 58;
            var load = addRenderableWidget(new Widgets.SoulButton(x, by, 36,
                    Component.translatable("uniquesoul.look.preset", i + 1), false, b -> {
                // Loading replaces all current overrides with the preset's copy.
                work = preset.copy();
                int[] p = work.getIntArray("palette");
                if (p.length == 3) {
                    System.arraycopy(p, 0, palette, 0, 3);
                }
                // The palette moves from the tag into the array, so it lives in one place;
                // request() puts it back when needed.
                work.remove("palette");
                rebuildWidgets();
            }));
            load.active = !preset.isEmpty();
            load.setTooltip(Tooltip.create(Component.translatable(
                    preset.isEmpty() ? "uniquesoul.look.preset_empty" : "uniquesoul.look.preset_load")));
            var save = addRenderableWidget(new Widgets.SoulButton(x + 37, by, 18,
                    Component.literal("+"), false, b ->
                    PacketDistributor.sendToServer(new Payloads.LookPreset(index, request()))));
            save.setTooltip(Tooltip.create(Component.translatable("uniquesoul.look.preset_save", i + 1)));
        }
    }

    private CompoundTag request() {
        // A copy, so adding the palette leaves work unchanged.
        CompoundTag t = work.copy();
        var l = ClientSoulState.spec() == null ? null : ClientSoulState.spec().look();
        // The generated colours are no chosen palette: left out, the soul keeps (or goes back to) them
        if (l == null || !Arrays.equals(palette, new int[] {l.primaryColor(), l.secondaryColor(), l.glowColor()})) {
            // Without a spec the palette is always sent; with one, it is sent only when it differs
            // from the generated triple.
            t.putIntArray("palette", palette.clone());
        }
        return t;
    }

    /**
     * Returns the first failing check as a translation-key suffix, in order: glow colour too close
     * to COST_COLOR, an overridden detail whose matching option is not "open", then the server's
     * in-combat flag. Details left at their generated value are not checked.
     */
    private String problem() {
        if (SoulGenerator.colorDistance(palette[2], SoulGenerator.COST_COLOR) < SoulGenerator.COST_COLOR_MIN_DISTANCE) {
            return "palette_cost";
        }
        for (String slot : LookTags.DETAILS) {
            if (work.contains(slot)) {
                for (CompoundTag d : details(slot)) {
                    if (d.getInt("variant") == work.getInt(slot)
                            && !"open".equals(d.getString("unlock"))) {
                        return "detail_locked";
                    }
                }
            }
        }
        if (ClientSoulState.lookData().getBoolean("in_combat")) {
            return "in_combat";
        }
        return null;
    }

    private void refreshPreview() {
        var spec = ClientSoulState.spec();
        if (spec != null) {
            // Passes a copy of the palette, so later palette edits do not reach the built preview;
            // without a spec the old preview, possibly null, is kept.
            preview = Widgets.portraitEntity(LookTags.build(spec, palette.clone(), work));
        }
    }

    @Override
    public void tick() {
        // init resets seenData, so each change of version triggers one rebuild.
        if (seenData != ClientSoulState.lookDataVersion()) {
            rebuildWidgets();
        }
        if (preview != null) {
            // Advances the preview's age by one each screen tick.
            preview.tickCount++;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A press with any button inside the 132 × 150 preview area starts a drag and is consumed,
        // so no widget there receives it.
        if (mx >= left + 12 && mx < left + 12 + PREVIEW_W && my >= top + 22 && my < top + 172) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            yaw += (float) dx * 2.0f;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a drag before passing the event on.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Stored before super.render, so the slot callbacks draw with this frame's graphics.
        current = g;
        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 9, UiStyle.TEXT, false);

        // Drawn before the spec check, so the preview area is drawn even when there is no spec.
        Widgets.portrait(g, preview, left + 12, top + 22, PREVIEW_W, 150, partial, yaw);

        var spec = ClientSoulState.spec();
        if (spec == null) {
            return;
        }
        // The form is fixed; it is named under a padlock
        var silhouette = Component.translatable("uniquesoul.look.silhouette",
                Component.translatable("uniquesoul.form." + spec.form().id()));
        // The padlock sits left of the text, which wraps within PREVIEW_W - 10 = 122 pixels.
        lock(g, left + 12, top + 199);
        UiStyle.wrapped(g, font, silhouette, left + 22, top + 200, PREVIEW_W - 10, UiStyle.TEXT_MUTED);

        int x0 = contentX();
        switch (tab) {
            case 0 -> {
                String[] rows = {"uniquesoul.palette.primary", "uniquesoul.palette.secondary",
                        "uniquesoul.palette.glow"};
                for (int row = 0; row < 3; row++) {
                    // Labels sit 10 pixels above each swatch row, which starts at top + 58 + row ×
                    // 40.
                    g.drawString(font, Component.translatable(rows[row]), x0, top + 48 + row * 40, UiStyle.TEXT_MUTED, false);
                }
                UiStyle.wrapped(g, font, Component.translatable("uniquesoul.look.cost_locked"),
                        x0, top + 178, contentW(), UiStyle.TEXT_MUTED);
                // The same cost test problem() makes, shown as a warning while Apply is disabled
                // for it.
                if (SoulGenerator.colorDistance(palette[2], SoulGenerator.COST_COLOR) < SoulGenerator.COST_COLOR_MIN_DISTANCE) {
                    UiStyle.wrapped(g, font, Component.translatable("uniquesoul.palette.cost_warning"),
                            x0, top + 196, contentW(), UiStyle.COST);
                }
            }
            case 1 -> {
                g.drawString(font, Component.translatable("uniquesoul.look.material_hint",
                        ClientSoulState.lookData().getInt("threshold")), x0, top + 38, UiStyle.TEXT_MUTED, false);
                // Shown when the server lists no materials; the generated block is still offered.
                if (ClientSoulState.lookData().getList("materials", Tag.TAG_COMPOUND).isEmpty()) {
                    UiStyle.wrapped(g, font, Component.translatable("uniquesoul.look.material_none"),
                            x0, top + 76, contentW(), UiStyle.TEXT_MUTED);
                }
            }
            case 2 -> {
                int y = top + 48;
                for (String slot : LookTags.DETAILS) {
                    List<CompoundTag> options = details(slot);
                    if (options.isEmpty()) {
                        continue;
                    }
                    g.drawString(font, Component.translatable("uniquesoul.detail.slot." + slot),
                            x0, y + 6, UiStyle.TEXT_MUTED, false);
                    CompoundTag chosen = null;
                    // The last matching option wins, as in cycle().
                    for (CompoundTag d : options) {
                        if (d.getInt("variant") == variant(slot)) {
                            chosen = d;
                        }
                    }
                    var label = chosen == null
                            ? Component.literal("—")
                            : Component.translatable("uniquesoul.detail." + chosen.getString("id"));
                    // Any unlock value other than "open" locks the choice and also selects the
                    // reason key drawn below the name.
                    boolean locked = chosen != null && !"open".equals(chosen.getString("unlock"));
                    // A locked choice gets a padlock, with the unlock reason
                    // under the name
                    int cx = x0 + 92;
                    // With a content width of 214 the name gets 214 - 92 - 22 = 100 pixels, 10
                    // fewer when a padlock precedes it.
                    int cw = contentW() - 92 - 22;
                    if (locked) {
                        lock(g, cx, y + 5);
                    }
                    int tx = cx + (locked ? 10 : 0);
                    g.drawString(font, font.plainSubstrByWidth(label.getString(), cw - (locked ? 10 : 0)),
                            tx, y + 6, locked ? UiStyle.TEXT_MUTED : UiStyle.TEXT, false);
                    if (locked) {
                        g.drawString(font, Component.translatable(
                                "uniquesoul.detail.lock." + chosen.getString("unlock")),
                                cx, y + 15, UiStyle.AMBER, false);
                    }
                    y += 24;
                }
                g.drawString(font, Component.translatable("uniquesoul.detail.slot.spark"),
                        x0, y + 6, UiStyle.TEXT_MUTED, false);
                // A 14-pixel square showing the effective spark colour.
                g.fill(x0 + 96, y + 3, x0 + 110, y + 17, UiStyle.argb(spark()));
                g.drawString(font, Component.translatable("uniquesoul.look.spark_stays"),
                        x0 + 114, y + 6, UiStyle.TEXT_MUTED, false);
            }
            default -> {
                g.drawString(font, Component.translatable("uniquesoul.look.name_now",
                        ClientSoulState.name()), x0, top + 50, UiStyle.TEXT, false);
                UiStyle.wrapped(g, font, Component.translatable("uniquesoul.look.name_rules",
                        SoulRules.NAME_MAX), x0, top + 108, contentW(), UiStyle.TEXT_MUTED);
            }
        }
    }

    /** Draws a small padlock icon with its top-left corner at the given position. */
    static void lock(GuiGraphics g, int x, int y) {
        int c = UiStyle.AMBER;
        g.fill(x + 2, y, x + 6, y + 1, c);
        g.fill(x + 1, y + 1, x + 2, y + 4, c);
        g.fill(x + 6, y + 1, x + 7, y + 4, c);
        g.fill(x, y + 4, x + 8, y + 9, c);
        g.fill(x + 3, y + 5, x + 5, y + 7, 0xFF0E0A16);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; Apply and Cancel both leave through here.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // False, so opening the editor does not pause the game.
        return false;
    }
}
