/*
 * Builds the soul overview screen from client-side soul state. init lays out a centered panel with
 * six passive slots, three active slots, the summon, rename and look buttons, a navigation column
 * and a context row that is placed only when some state calls for it. The drawing callbacks handed
 * to the slot buttons paint through the GuiGraphics that render stores before widgets are drawn.
 * Picking a slot or the portrait stores the kind and index, resets scroll and rebuilds every
 * widget, and tick also rebuilds when the client state version moves. renderBackground draws the
 * window, title, portrait and the scrollable detail text, whose scroll limit drawInfo recomputes
 * each frame.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.KeyBindings;
import dev.prirato.uniquesoul.client.SoulHud;
import dev.prirato.uniquesoul.client.Texts;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.tuo.Tuo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The soul overview: passive and active slots, a portrait, a scrollable
 * detail panel for the current selection, and the action buttons.
 */
public class SoulScreen extends Screen {
    /**
     * Preferred panel size; init shrinks it to leave at least an 8-pixel margin on each side of
     * small screens.
     */
    private static final int W = 320;
    private static final int H = 216;

    /**
     * Decides what the detail panel shows; SOUL is the default and is chosen again by clicking the
     * portrait.
     */
    private enum Kind { SOUL, PASSIVE, ACTIVE }

    private Kind selectedKind = Kind.SOUL;
    /**
     * Slot number within the selected kind: 0 to 5 for passives, 0 to 2 for actives (an index into
     * slots()), unused for SOUL.
     */
    private int selectedIndex;
    /**
     * Holds the six passive buttons first and then the three active ones, so active slot i sits at
     * list position 6 + i, which updateSelection relies on.
     */
    private final List<Widgets.SlotButton> slots = new ArrayList<>();
    private Widgets.SoulButton summon;
    private Widgets.SoulButton rename;
    private Widgets.SoulButton look;
    private EmbodimentEntity portrait;
    /**
     * Client state version seen at the last init; -1 until the first one, and tick rebuilds
     * whenever it differs.
     */
    private int seenVersion = -1;
    private int scroll;
    private int left, top, panelWidth, panelHeight;
    /**
     * Graphics of the render call in progress, null before the first frame.
     */
    private GuiGraphics current;
    /**
     * Written by drawInfo on every frame and read by mouseScrolled, so it is 0 until the detail
     * panel has been drawn once.
     */
    private int maxScroll;
    private boolean contextRow;

    public SoulScreen() {
        super(Component.translatable("uniquesoul.screen.soul"));
    }

    @Override
    protected void init() {
        // Example: on a 300x200 screen the panel is min(320, 284) = 284 by min(216, 184) = 184,
        // and left = top = 8.
        panelWidth = Math.min(W, width - 16);
        panelHeight = Math.min(H, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // rebuildWidgets runs init again, so the list is emptied here to keep it at exactly nine
        // buttons.
        slots.clear();

        SoulSpec spec = ClientSoulState.spec();
        if (spec != null) {
            // The portrait entity is rebuilt from spec, palette and look override on every init,
            // but only when a spec exists.
            portrait = Widgets.portraitEntity(
                    LookTags.build(spec, ClientSoulState.palette(), ClientSoulState.lookOverride()));
        }
        // Recording the version here means tick triggers no further rebuild until the state
        // changes again.
        seenVersion = ClientSoulState.version();

        List<String> passives = passiveIds();
        for (int i = 0; i < 6; i++) {
            // A per-iteration copy, because the lambdas cannot capture the changing loop variable.
            int index = i;
            boolean has = i < passives.size();
            int sx = left + 12 + i * 24;
            int sy = top + 24;
            Component name = has ? passiveName(passives.get(i)) : Component.translatable("uniquesoul.slot.empty_passive");
            Widgets.SlotButton b = new Widgets.SlotButton(sx, sy, 20, name, false,
                    () -> drawPassive(index, sx, sy), () -> select(Kind.PASSIVE, index));
            slots.add(addRenderableWidget(b));
        }
        // Three active slots, 30 pixels apart; a slot counts as known only when a spec exists and
        // an ability is bound to slots()[i].
        for (int i = 0; i < 3; i++) {
            int index = i;
            int sx = left + 24 + i * 30;
            int sy = top + 50;
            boolean known = spec != null && ClientSoulState.ability(slots()[i]) != null;
            Component name = known ? Component.literal(ClientSoulState.abilityName(slots()[i]))
                    : Component.translatable("uniquesoul.slot.locked");
            // The fifth argument is true only for the second or third slot when it is unknown and
            // at most one ability exists.
            Widgets.SlotButton b = new Widgets.SlotButton(sx, sy, 24, name,
                    !known && i > 0 && ClientSoulState.abilities().size() <= 1,
                    () -> drawActive(index, sx, sy), () -> select(Kind.ACTIVE, index));
            slots.add(addRenderableWidget(b));
        }

        int by = top + panelHeight - 26;
        // Three equal buttons with 4-pixel gaps inside the 12-pixel margins; at full width (320 -
        // 32) / 3 = 96, so they start at left + 12, left + 112 and left + 212.
        int bw = (panelWidth - 24 - 8) / 3;
        summon = addRenderableWidget(new Widgets.SoulButton(left + 12, by, bw, summonLabel(), true,
                b -> PacketDistributor.sendToServer(new Payloads.SummonToggle())));
        // The target id is read at click time: "primary" while the first active slot is selected,
        // "soul" otherwise.
        rename = addRenderableWidget(new Widgets.SoulButton(left + 16 + bw, by, bw,
                Component.translatable("uniquesoul.button.rename"), false,
                b -> minecraft.setScreen(new RenameScreen(this,
                        selectedKind == Kind.ACTIVE && selectedIndex == 0 ? "primary" : "soul", false))));
        look = addRenderableWidget(new Widgets.SoulButton(left + 20 + bw * 2, by, bw,
                Component.translatable("uniquesoul.button.look"), false,
                b -> minecraft.setScreen(new LookEditorScreen(this))));
        boolean awakened = spec != null;
        // Without a spec all three buttons are disabled and explain why in a tooltip.
        for (Widgets.SoulButton b : List.of(summon, rename, look)) {
            b.active = awakened;
            if (!awakened) {
                b.setTooltip(Tooltip.create(
                        Component.translatable("uniquesoul.soul.not_awakened")));
            }
        }
        // Only shown once awakened, so it never replaces the not-awakened tooltip.
        if (awakened && !ClientSoulState.customNamesAllowed()) {
            rename.setTooltip(Tooltip.create(
                    Component.translatable("uniquesoul.rename.custom_off_hint")));
        }

        // The navigation column sits 4 pixels left of the 72-pixel portrait column; at full width
        // navX() is left + 176.
        int nx = navX();
        addRenderableWidget(new Widgets.SoulButton(nx, top + 6, 56,
                Component.translatable("uniquesoul.button.tuo"), false,
                b -> minecraft.setScreen(new TuoScreen(this))));
        addRenderableWidget(new Widgets.SoulButton(nx, top + 28, 56,
                Component.translatable("uniquesoul.button.allies"), false,
                b -> minecraft.setScreen(new AlliesScreen(this))));
        // The journal is opened by asking the server.
        addRenderableWidget(new Widgets.SoulButton(nx, top + 50, 56,
                Component.translatable("uniquesoul.button.journal"), false,
                b -> PacketDistributor.sendToServer(
                        new Payloads.WorldAction("journal_open", 0L, ""))));

        // The state-dependent row; it only reserves space in the detail panel
        // when it holds something.
        List<Widgets.SoulButton> context = new ArrayList<>();
        // Context buttons are made at 0,0 and placed after the row's size is known.
        if (!awakened) {
            context.add(new Widgets.SoulButton(0, 0, 86,
                    Component.translatable("uniquesoul.button.paths"), true,
                    b -> minecraft.setScreen(new PathScreen(this))));
        }
        if (ClientSoulState.formOffer() != null) {
            Widgets.SoulButton form = new Widgets.SoulButton(0, 0, 86,
                    Component.translatable("uniquesoul.button.form"), true,
                    b -> minecraft.setScreen(new ReawakeningScreen(this)));
            form.setTooltip(Tooltip.create(
                    Component.translatable("uniquesoul.form.offer_hint")));
            context.add(form);
        }
        if (ClientSoulState.mirrorAccess()) {
            context.add(new Widgets.SoulButton(0, 0, 86,
                    Component.translatable("uniquesoul.button.mirror"), false,
                    b -> PacketDistributor.sendToServer(new Payloads.MirrorRequest(-1))));
        }
        contextRow = !context.isEmpty();
        // Right-aligns the row on a 90-pixel step: cx = left + panelWidth - 12 - n * 90; with n =
        // 2 at full width the buttons start at left + 128 and left + 218, and the last ends at
        // left + 304.
        int cx = left + panelWidth - 12 - 4 - context.size() * 90 + 4;
        // Puts the row 24 pixels above the detail panel's bottom edge (top + panelHeight - 32), in
        // the strip that drawInfo keeps free of text when contextRow is set.
        int cy = top + panelHeight - 32 - 24;
        for (Widgets.SoulButton b : context) {
            b.setPosition(cx, cy);
            addRenderableWidget(b);
            cx += 90;
        }

        // Placed just right of the third active slot, which ends at left + 108.
        Widgets.SoulButton skills = addRenderableWidget(new Widgets.SoulButton(left + 24 + 90, top + 52, 56,
                Component.translatable("uniquesoul.button.skills"), false,
                b -> minecraft.setScreen(new SkillsScreen(this))));
        skills.active = awakened;
        // Runs after every button exists, so the selection marks and the rename label match the
        // stored selection.
        updateSelection();
    }

    private static String[] slots() {
        return ClientSoulState.slots();
    }

    private int navX() {
        return left + panelWidth - 12 - 72 - 4 - 56;
    }

    /**
     * Spec passives come first, then each non-active talent as "talent_" plus its id; talents are
     * still listed without a spec, and they stop being added once six ids exist, though spec
     * passives alone are not capped.
     */
    private static List<String> passiveIds() {
        List<String> ids = new ArrayList<>();
        SoulSpec spec = ClientSoulState.spec();
        if (spec != null) {
            ids.addAll(spec.passives());
        }
        for (String t : ClientSoulState.talents()) {
            Tuo.Talent talent = Tuo.TALENTS.get(t);
            if (talent != null && !talent.active() && ids.size() < 6) ids.add("talent_" + t);
        }
        return ids;
    }

    /**
     * substring(7) strips the seven-character "talent_" prefix to build the talent's translation
     * key.
     */
    private static Component passiveName(String id) {
        return id.startsWith("talent_")
                ? Component.translatable("uniquesoul.talent." + id.substring(7))
                : Texts.passiveName(id);
    }

    private static Component passiveDesc(String id) {
        return id.startsWith("talent_")
                ? Component.translatable("uniquesoul.talent." + id.substring(7) + ".desc")
                : Texts.passiveDesc(id);
    }

    private Component summonLabel() {
        return Component.translatable(ClientSoulState.summoned()
                ? "uniquesoul.button.recall" : "uniquesoul.button.summon");
    }

    /**
     * Rebuilding reruns init, which re-marks the slots and relabels rename through
     * updateSelection.
     */
    private void select(Kind kind, int index) {
        selectedKind = kind;
        selectedIndex = index;
        scroll = 0;
        rebuildWidgets();
    }

    /** Marks the selected slot and updates the rename button's label. */
    private void updateSelection() {
        // A button is marked when it is the chosen passive i, or when it sits at 6 + index for the
        // chosen active slot.
        for (int i = 0; i < slots.size(); i++) {
            Widgets.SlotButton b = slots.get(i);
            b.selected = selectedKind == Kind.PASSIVE && i == selectedIndex
                    || selectedKind == Kind.ACTIVE && i == 6 + selectedIndex;
        }
        if (rename != null) {
            rename.setMessage(Component.translatable(selectedKind == Kind.ACTIVE && selectedIndex == 0
                    ? "uniquesoul.button.rename_ability" : "uniquesoul.button.rename"));
        }
    }

    /** Draws a small sigil for the passive in the given slot. */
    private void drawPassive(int index, int x, int y) {
        // The ids are recomputed on each draw, so a slot whose index is past the current list
        // draws nothing.
        List<String> ids = passiveIds();
        if (index >= ids.size()) return;
        String id = ids.get(index);
        // Talents get an amber cross above a resonance-colored bar.
        if (id.startsWith("talent_")) {
            guiGraphics().fill(x + 9, y + 4, x + 11, y + 12, UiStyle.AMBER);
            guiGraphics().fill(x + 6, y + 7, x + 14, y + 9, UiStyle.AMBER);
            guiGraphics().fill(x + 7, y + 13, x + 13, y + 16, UiStyle.RESONANCE);
            return;
        }
        int color = id.startsWith("element_") ? passiveColor(id)
                : id.startsWith("form_") ? 0xFFD8C2EC : UiStyle.AMBER;
        if (id.startsWith("element_")) {
            // Two stacked triangles form a diamond: row k is 2k pixels wide, so the k = 0 rows are
            // empty and the widest rows are 8 pixels.
            for (int k = 0; k < 5; k++) {
                guiGraphics().fill(x + 10 - k, y + 5 + k, x + 10 + k, y + 6 + k, color);
                guiGraphics().fill(x + 10 - k, y + 14 - k, x + 10 + k, y + 15 - k, color);
            }
        } else if (id.startsWith("form_")) {
            guiGraphics().fill(x + 6, y + 6, x + 14, y + 14, color);
            guiGraphics().fill(x + 8, y + 8, x + 12, y + 12, 0xFF5B2F87);
        } else {
            guiGraphics().fill(x + 6, y + 6, x + 14, y + 8, color);
            guiGraphics().fill(x + 6, y + 12, x + 14, y + 14, color);
            guiGraphics().fill(x + 6, y + 6, x + 8, y + 14, color);
            guiGraphics().fill(x + 12, y + 6, x + 14, y + 10, color);
        }
    }

    /**
     * The "pure" element and any id that Element.byId rejects with IllegalArgumentException fall
     * back to the resonance color.
     */
    private static int passiveColor(String id) {
        String element = id.substring("element_".length());
        if ("pure".equals(element)) return UiStyle.RESONANCE;
        try {
            return UiStyle.argb(Element.byId(element).color());
        } catch (IllegalArgumentException ignored) {
            return UiStyle.RESONANCE;
        }
    }

    private void drawActive(int index, int x, int y) {
        AbilitySpec ability = ClientSoulState.ability(slots()[index]);
        // Draws nothing before awakening or for a slot with no ability.
        if (ClientSoulState.spec() == null || ability == null) return;
        SoulHud.drawAbility(guiGraphics(), ability, x, y, true, false);
        // Cooldown overlay.
        int remaining = ClientSoulState.remaining(slots()[index]);
        if (remaining > 0) {
            // The overlay height is the remaining share of 20 pixels, rounded up and capped at 20,
            // with the total clamped to at least 1 so it never divides by zero; remaining 30 of
            // total 100 gives ceil(6.0) = 6 pixels.
            int h = (int) Math.ceil(20.0 * Math.min(1.0, (double) remaining
                    / Math.max(1, ClientSoulState.total(slots()[index]))));
            guiGraphics().fill(x + 2, y + 2, x + 22, y + 2 + h, 0xB0101018);
            // The count is remaining divided by 20, rounded up, so 30 shows "2"; it is
            // right-aligned to x + 23.
            String secs = Integer.toString((int) Math.ceil(remaining / 20.0));
            guiGraphics().drawString(font, secs, x + 23 - font.width(secs), y + 15, UiStyle.TEXT, true);
        }
    }

    /** The cell renderers draw through the graphics of the current render
     *  call (see {@link #render}); they must only ever run inside one. */
    private GuiGraphics guiGraphics() {
        // Returns null if called before the first render.
        return current;
    }

    @Override
    public void tick() {
        // A version change rebuilds every widget; init then stores the new version.
        if (seenVersion != ClientSoulState.version()) {
            rebuildWidgets();
        }
        // The label is refreshed every tick, not only when widgets are rebuilt.
        if (summon != null) summon.setMessage(summonLabel());
        // Advances the portrait entity's tick count once per screen tick.
        if (portrait != null) portrait.tickCount++;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Must be set before super.render draws the widgets whose callbacks call guiGraphics().
        current = graphics;
        super.render(graphics, mouseX, mouseY, partial);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.renderBackground(graphics, mouseX, mouseY, partial);
        // Everything drawn here lies beneath the widgets.
        UiStyle.window(graphics, left, top, panelWidth, panelHeight);
        SoulSpec spec = ClientSoulState.spec();
        Component title = spec == null ? Component.translatable("uniquesoul.screen.soul")
                : Component.literal(ClientSoulState.name());
        graphics.drawString(font, title, left + 12, top + 9, UiStyle.TEXT, false);
        if (spec != null) {
            Component sub = Component.empty()
                    .append(Texts.form(spec)).append(" · ").append(Texts.principle(spec.principle()));
            // The subtitle starts 8 pixels after the title and may run up to 6 pixels before the
            // navigation column; below 21 pixels of room it is skipped, and when too wide it is
            // cut to room - 6 pixels plus an ellipsis.
            int subX = left + 12 + font.width(title) + 8;
            int room = navX() - 6 - subX;
            if (room > 20) {
                String text = sub.getString();
                graphics.drawString(font, font.width(text) > room
                        ? font.plainSubstrByWidth(text, room - 6) + "…" : text,
                        subX, top + 9, UiStyle.TEXT_MUTED, false);
            }
        }

        // The portrait box is 72x66 in the top-right corner inside the 12-pixel margin;
        // mouseClicked tests the same rectangle.
        int px = left + panelWidth - 12 - 72;
        int py = top + 10;
        if (spec != null) {
            Widgets.portrait(graphics, portrait, px, py, 72, 66, partial);
        } else {
            UiStyle.inset(graphics, px, py, 72, 66);
            int cx = px + 36;
            int cy = py + 33;
            // Without a spec an empty inset shows a dark diamond with a lighter 4x4 core in its
            // center.
            for (int k = 0; k < 9; k++) {
                graphics.fill(cx - k, cy - 9 + k, cx + k, cy - 8 + k, UiStyle.RESONANCE_DARK);
                graphics.fill(cx - k, cy + 8 - k, cx + k, cy + 9 - k, UiStyle.RESONANCE_DARK);
            }
            graphics.fill(cx - 2, cy - 2, cx + 2, cy + 2, UiStyle.RESONANCE);
        }

        drawInfo(graphics, spec);
    }

    /** A click on the portrait area reselects the soul overview. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int px = left + panelWidth - 12 - 72;
        int py = top + 10;
        // Half-open bounds, matching the 72x66 box drawn in renderBackground.
        if (mouseX >= px && mouseX < px + 72 && mouseY >= py && mouseY < py + 66) {
            select(Kind.SOUL, 0);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each notch moves 10 pixels whatever its size, clamped to 0..maxScroll; scrolling up
        // (scrollY = 1) at scroll 20 gives 10. The event is always consumed.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY) * 10));
        return true;
    }

    private void drawInfo(GuiGraphics graphics, SoulSpec spec) {
        int x = left + 12;
        int y = top + 80;
        int w = panelWidth - 24;
        // The panel runs from top + 80 to 32 pixels above the bottom; at full size it is 216 - 112
        // = 104 pixels tall.
        int h = panelHeight - 80 - 32;
        UiStyle.inset(graphics, x, y, w, h);
        List<Component> lines = new ArrayList<>();
        int headerColor = UiStyle.TEXT;
        if (spec == null) {
            lines.add(Component.translatable("uniquesoul.soul.not_awakened"));
            lines.add(Component.translatable("uniquesoul.soul.not_awakened_hint"));
        } else if (selectedKind == Kind.PASSIVE) {
            List<String> ids = passiveIds();
            if (selectedIndex < ids.size()) {
                String id = ids.get(selectedIndex);
                lines.add(passiveName(id));
                lines.add(passiveDesc(id));
            } else {
                lines.add(Component.translatable("uniquesoul.slot.empty_passive"));
                lines.add(Component.translatable("uniquesoul.slot.empty_passive_hint"));
            }
        } else if (selectedKind == Kind.ACTIVE) {
            AbilitySpec ability = ClientSoulState.ability(slots()[selectedIndex]);
            if (ability != null) {
                lines.add(Component.literal(ClientSoulState.abilityName(slots()[selectedIndex]))
                        .withStyle(s -> s.withColor(0xF8D769)));
                lines.add(Component.translatable("uniquesoul.ability.origin",
                        Texts.principle(ability.principle()), Texts.element(ability.element())));
                lines.addAll(Texts.ability(spec, ability));
                // Slot index 0, 1 and 2 map to the first, second and third slot key.
                KeyMapping key = selectedIndex == 0 ? KeyBindings.SLOT_1
                        : selectedIndex == 1 ? KeyBindings.SLOT_2 : KeyBindings.SLOT_3;
                lines.add(Component.translatable("uniquesoul.ability.keys",
                        key.getTranslatedKeyMessage(), KeyBindings.MODE.getTranslatedKeyMessage()));
            } else {
                lines.add(Component.translatable("uniquesoul.slot.locked"));
                // Slot 1 shows the second-slot hint; any other locked index shows the third-slot
                // hint.
                lines.add(Component.translatable(selectedIndex == 1
                        ? "uniquesoul.slot.second_hint" : "uniquesoul.slot.third_hint"));
            }
        } else {
            lines.add(Component.translatable("uniquesoul.soul.overview",
                    Texts.form(spec), Texts.range(spec)));
            lines.add(Component.translatable("uniquesoul.soul.principle_line",
                    Texts.principle(spec.principle()), Texts.object(spec.object())));
            lines.add(Component.translatable("uniquesoul.soul.element_line",
                    Texts.elements(spec), Texts.condition(spec), Texts.manner(spec)));
            lines.add(Texts.spark(spec));
            lines.add(Component.translatable("uniquesoul.spark.journal"));
            lines.add(Component.translatable("uniquesoul.soul.material",
                    Component.translatable(blockKey(spec.look().materialBlock()))));
            // The first name is listed only when it is set and differs from the current name.
            if (!ClientSoulState.firstName().isEmpty()
                    && !ClientSoulState.firstName().equals(ClientSoulState.name())) {
                lines.add(Component.translatable("uniquesoul.soul.first_name",
                        ClientSoulState.firstName()));
            }
        }

        // With a context row the text stops 26 pixels above the panel bottom, leaving the buttons'
        // strip clear.
        int textBottom = contextRow ? y + h - 26 : y + h - 1;
        // Clips the scrolled text to the inside of the inset.
        graphics.enableScissor(x + 1, y + 1, x + w - 1, textBottom);
        int ty = y + 5 - scroll;
        for (int i = 0; i < lines.size(); i++) {
            int color = i == 0 ? headerColor : UiStyle.TEXT_MUTED;
            // wrapped returns the y below the wrapped text; the header line gets a 2-pixel gap,
            // the others 1.
            ty = UiStyle.wrapped(graphics, font, lines.get(i), x + 6, ty, w - 12, color)
                    + (i == 0 ? 2 : 1);
        }
        graphics.disableScissor();
        // Total text height, independent of the current scroll.
        int content = ty + scroll - (y + 5);
        // The visible height is textBottom - y - 8; 150 pixels of text in a 96-pixel view gives
        // maxScroll 54.
        maxScroll = Math.max(0, content - (textBottom - y - 8));
        // Pulls scroll back when the content has shrunk, for example after a new selection or a
        // state change.
        scroll = Math.min(scroll, maxScroll);
        // The arrow marks that more text lies below.
        if (maxScroll > 0 && scroll < maxScroll) {
            graphics.drawString(font, "▼", x + w - 10, y + h - 10, UiStyle.AMBER, false);
        }
    }

    /**
     * Expects a namespaced id with a colon; "minecraft:stone" becomes "block.minecraft.stone".
     */
    private static String blockKey(String id) {
        int colon = id.indexOf(':');
        return "block." + id.substring(0, colon) + "." + id.substring(colon + 1);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
