/*
 * Lists the talents and deviations held in the client soul state, with a card for the selected
 * entry, and sends choices to the server as payloads. init() lays out the filter tabs, up to two
 * rows of pending talent offers, the entry list and the card buttons. renderBackground() draws the
 * offer headers, the empty hint and the card text using the same vertical layout, so both passes
 * must stay in step. tick() compares the state version seen at the last init and rebuilds the
 * widgets when the state has changed. Filter and selection are plain fields that survive each
 * rebuild.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.KeyBindings;
import dev.prirato.uniquesoul.client.SoulHud;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.tuo.Tuo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** TUO: everything the soul carries. The tabs filter between talents and integrated
 * deviations. Pending talent offers sit at the top as long as offers exist. */
public class TuoScreen extends Screen {
    private static final int W = 340;
    private static final int H = 220;

    private final Screen parent;
    private int filter; // 0 all, 1 talents, 2 deviations
    /** "t:id" or "d:id" — the entry shown in the card area. */
    private String selected = "";
    /**
     * Window origin, recomputed in init() to centre the fixed 340x220 window.
     */
    private int left;
    private int top;
    /**
     * The ClientSoulState version captured at the last init(). Starting at -1 forces no rebuild by
     * itself, because init() sets it before the first tick.
     */
    private int seenVersion = -1;

    public TuoScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.tuo"));
        this.parent = parent;
    }

    private record Entry(String id, boolean talent, boolean known) {
    }

    /**
     * Built fresh on each call, so it always reflects the current state. Talents are skipped under
     * filter 2. Deviations and unknown brinks are skipped under filter 1, and filter 0 shows all
     * three in that order.
     */
    private List<Entry> entries() {
        List<Entry> list = new ArrayList<>();
        if (filter != 2) {
            ClientSoulState.talents().forEach(id -> list.add(new Entry(id, true, true)));
        }
        if (filter != 1) {
            ClientSoulState.deviations().forEach(d -> list.add(new Entry(d.id(), false, true)));
            // Brinks that are not among the known deviations are listed as unknown entries.
            for (String b : ClientSoulState.strings("brink")) {
                // A brink whose id matches a known deviation is not repeated. A repeated brink id
                // would still be listed twice.
                if (ClientSoulState.deviations().stream().noneMatch(d -> d.id().equals(b))) {
                    list.add(new Entry(b, false, false));
                }
            }
        }
        return list;
    }

    @Override
    public void tick() {
        // Client soul state changed → rebuild the widgets live.
        if (seenVersion != ClientSoulState.version()) {
            // Rebuilding runs init() again, which stores the new version, so one state change
            // causes one rebuild.
            rebuildWidgets();
        }
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    protected void init() {
        // Stored first so that any change arriving later, even during this layout, triggers
        // another rebuild on the next tick.
        seenVersion = ClientSoulState.version();
        left = (width - W) / 2;
        top = (height - H) / 2;

        String[] filters = {"uniquesoul.tuo.all", "uniquesoul.tuo.talents", "uniquesoul.tuo.deviations"};
        for (int i = 0; i < 3; i++) {
            int f = i;
            addRenderableWidget(new Widgets.SoulButton(left + 12 + i * 62, top + 22, 58,
                    Component.translatable(filters[i]), filter == i, x -> {
                filter = f;
                rebuildWidgets();
            }));
        }

        // Pending talent offers (at most two), hidden under the deviations filter.
        int y = top + 48;
        List<ClientSoulState.Offer> offers = ClientSoulState.offers();
        // Offers are shown only outside the deviations filter and only the first two. The same
        // loop bounds are used in renderBackground so that each header lines up with its buttons.
        for (int o = 0; o < offers.size() && o < 2 && filter != 2; o++) {
            ClientSoulState.Offer offer = offers.get(o);
            final int index = o;
            int bx = left + 12;
            for (String id : offer.ids()) {
                // The offer index o is sent together with the talent id, so the server can tell
                // which pending offer is answered. Each option is 96 wide on a 100-pixel step.
                Widgets.SoulButton b = addRenderableWidget(new Widgets.SoulButton(bx, y + 10, 96,
                        Component.translatable("uniquesoul.talent." + id), true,
                        x -> PacketDistributor.sendToServer(new Payloads.ChooseTalent(index, id))));
                b.setTooltip(Tooltip.create(Component.translatable("uniquesoul.talent." + id + ".desc")));
                bx += 100;
            }
            // Each offer row takes 34 pixels: its header at y and its buttons at y+10. With one
            // offer, the list starts at top+82.
            y += 34;
        }

        // List on the left.
        for (Entry e : entries()) {
            // Selecting stores a "t:" or "d:" prefix plus the id. Entries that are not known use
            // the same id, and the card resolves them.
            addRenderableWidget(new Widgets.SoulButton(left + 12, y, 130, label(e), false, x -> {
                selected = (e.talent() ? "t:" : "d:") + e.id();
                rebuildWidgets();
            }));
            y += 22;
            // The list stops after the first entry whose next slot passes top+170. Without offers
            // it fits six entries, from top+48 to top+158. With one offer it fits five, ending at
            // top+170.
            if (y > top + H - 50) {
                break;
            }
        }

        // Card area on the right — there the selection is acted upon.
        int cardX = left + 150;
        int by = top + H - 28;
        // The selection is kept across filter changes, so the card can show an entry that the
        // current list hides.
        if (selected.startsWith("t:")) {
            String id = selected.substring(2);
            // Only talents marked active in Tuo.TALENTS get a button. Passive or unregistered ids
            // show the card text only.
            Tuo.Talent t = Tuo.TALENTS.get(id);
            if (t != null && t.active()) {
                Widgets.SoulButton b = addRenderableWidget(new Widgets.SoulButton(cardX, by, 178,
                        Component.translatable(id.equals(ClientSoulState.activeTalent())
                                        ? "uniquesoul.tuo.active_now" : "uniquesoul.tuo.make_active",
                                KeyBindings.TALENT.getTranslatedKeyMessage()), true,
                        x -> PacketDistributor.sendToServer(new Payloads.ChooseTalent(-1, id))));
                // Disabled while this talent is already the active one. The -1 index marks this as
                // an activation, not an answer to an offer.
                b.active = !id.equals(ClientSoulState.activeTalent());
            }
        } else if (selected.startsWith("d:")) {
            String id = selected.substring(2);
            // Unknown brinks have no deviation record, so d is null and no buttons appear for
            // them.
            ClientSoulState.Deviation d = ClientSoulState.deviations().stream()
                    .filter(x -> x.id().equals(id)).findFirst().orElse(null);
            int bw = 87;
            // The toggle button appears only for toggleable deviations. Its label is the opposite
            // of the current state.
            if (d != null && d.toggleable()) {
                addRenderableWidget(new Widgets.SoulButton(cardX, by, bw,
                        Component.translatable(d.enabled() ? "uniquesoul.tuo.gift_off"
                                : "uniquesoul.tuo.gift_on"), false,
                        x -> PacketDistributor.sendToServer(new Payloads.ToggleDeviation(id))));
            }
            if (d != null) {
                // Any known deviation gets the cure button. It sends a generic world action with a
                // zero position and an empty argument.
                Widgets.SoulButton cure = addRenderableWidget(new Widgets.SoulButton(cardX + bw + 4, by, bw,
                        Component.translatable("uniquesoul.tuo.cure"), false,
                        x -> PacketDistributor.sendToServer(new Payloads.WorldAction("overcome_open", 0L, ""))));
                cure.setTooltip(Tooltip.create(Component.translatable("uniquesoul.tuo.cure_hint")));
            }
        }
    }

    /**
     * Unknown entries show only "?", so their id never reaches a translation key in the list.
     */
    private Component label(Entry e) {
        if (!e.known()) {
            return Component.literal("?");
        }
        return Component.translatable((e.talent() ? "uniquesoul.talent." : "uniquesoul.deviation.") + e.id());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The whole window and card text are drawn in the background pass, so the widgets are
        // painted over them.
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);

        // Mirrors the offer layout in init(): same start and same 34-pixel step, with the header
        // drawn at the row's top.
        int y = top + 48;
        List<ClientSoulState.Offer> offers = ClientSoulState.offers();
        for (int o = 0; o < offers.size() && o < 2 && filter != 2; o++) {
            g.drawString(font, Component.translatable("uniquesoul.tuo.offer",
                    Component.translatable("uniquesoul.axis." + offers.get(o).axis())),
                    left + 12, y, UiStyle.AMBER, false);
            y += 34;
        }
        // The hint appears only when nothing is listed and no offer row is visible, counting
        // hidden offers under filter 2 as absent.
        if (entries().isEmpty() && (offers.isEmpty() || filter == 2)) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.empty"),
                    left + 12, y, 130, UiStyle.TEXT_MUTED);
        }

        // Card area: text is wrapped to the card width.
        int cardX = left + 150;
        int cardW = 178;
        // The inset starts 4 pixels left of the text column. Text is wrapped to cardW-6 so it
        // stays inside.
        UiStyle.inset(g, cardX - 4, top + 44, cardW + 4, H - 78);
        if (selected.isEmpty()) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.pick"), cardX, top + 50, cardW - 6, UiStyle.TEXT_MUTED);
            return;
        }
        // Safe to strip two characters because a non-empty selection always starts with "t:" or
        // "d:".
        String id = selected.substring(2);
        int cy = top + 50;
        if (selected.startsWith("t:")) {
            Tuo.Talent t = Tuo.TALENTS.get(id);
            // UiStyle.wrapped's result is used as the next line's y, with 2 pixels added between
            // blocks.
            cy = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.talent." + id),
                    cardX, cy, cardW - 6, UiStyle.TEXT) + 2;
            cy = UiStyle.wrapped(g, font,
                    Component.translatable(t != null && t.active() ? "uniquesoul.tuo.type_active"
                            : "uniquesoul.tuo.type_passive"), cardX, cy, cardW - 6, UiStyle.RESONANCE) + 2;
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.talent." + id + ".desc"),
                    cardX, cy, cardW - 6, UiStyle.TEXT_MUTED);
            return;
        }
        ClientSoulState.Deviation d = ClientSoulState.deviations().stream()
                .filter(x -> x.id().equals(id)).findFirst().orElse(null);
        // Reached for a "d:" selection with no deviation record, which is the case for unknown
        // brinks or one that has since been removed.
        if (d == null) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.unknown"),
                    cardX, cy, cardW - 6, UiStyle.TEXT_MUTED);
            return;
        }
        SoulHud.deviationSign(g, cardX, cy);
        // The name is indented 14 pixels past the deviation sign and wrapped to 14 fewer pixels.
        cy = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.deviation." + id),
                cardX + 14, cy + 1, cardW - 20, UiStyle.TEXT) + 2;
        Component badge = Component.translatable(d.innate() ? "uniquesoul.tuo.innate"
                        : "uniquesoul.tuo.acquired")
                .append(d.toggleable() ? Component.translatable(d.enabled() ? "uniquesoul.tuo.gift_is_on"
                        : "uniquesoul.tuo.gift_is_off") : Component.empty());
        cy = UiStyle.wrapped(g, font, badge, cardX, cy, cardW - 6, UiStyle.TEXT_MUTED) + 2;
        // Always show both sides: the gift and its cost.
        cy = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.gift_line",
                Component.translatable("uniquesoul.deviation." + id + ".gift")), cardX, cy, cardW - 6, UiStyle.RESONANCE) + 2;
        cy = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.cost_line",
                Component.translatable("uniquesoul.deviation." + id + ".cost")), cardX, cy, cardW - 6, UiStyle.COST) + 2;
        // Only deviations listed in UNDERSIDE_NAMES get the extra line. Index 0 is used when
        // ClientSoulState.russian() is true, otherwise index 1.
        String[] names = Tuo.UNDERSIDE_NAMES.get(id);
        if (names != null) {
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.tuo.underside_line",
                            ClientSoulState.russian() ? names[0] : names[1],
                            Component.translatable("uniquesoul.underside." + id + ".desc")),
                    cardX, cy, cardW - 6, UiStyle.AMBER);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open, which lets tick() pick up state changes
        // from the server.
        return false;
    }
}
