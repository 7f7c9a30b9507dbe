package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.KeyBindings;
import dev.prirato.uniquesoul.client.SoulHud;
import dev.prirato.uniquesoul.client.Texts;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.net.Payloads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The skill deck. Pick one of your unlocked skills, then drop it on one of the three battle
 * keys. The keys themselves are the game's own bindings, shown live.
 *
 * <p>Assignment is staged from the server snapshot and sent in one packet on confirm; Cancel
 * discards the staged changes.
 */
public class SkillsScreen extends Screen {
    private static final int W = 320;
    private static final int H = 216;
    private static final int LIST_W = 130;

    private final Screen parent;
    /** The assignment being staged, `""` meaning an empty slot. */
    private String[] pending;
    private String chosen = "";
    private int seenVersion = -1;

    private int left;
    private int top;

    public SkillsScreen(Screen parent) {
        super(Component.translatable("uniquesoul.screen.skills"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        seenVersion = ClientSoulState.version();
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Staging survives the re-init that a resize or rebuildWidgets() causes; it is only
        // re-based from the server in tick() or by Cancel.
        if (pending == null) pending = ClientSoulState.slots().clone();
        // Opening with the first slot's skill chosen makes the description panel show something at
        // once.
        if (chosen.isEmpty() && !pending[0].isEmpty()) chosen = pending[0];

        // The skill list.
        int y = top + 24;
        for (String id : ClientSoulState.abilities().keySet()) {
            // Rows sit 22 px apart, from offset 24 to 134, so at most six skills are listed.
            if (y > top + 24 + 110) break;
            String name = fit(ClientSoulState.abilityName(id), LIST_W - 12);
            addRenderableWidget(new Widgets.SoulButton(left + 12, y, LIST_W, Component.literal(name),
                    id.equals(chosen), b -> { chosen = id; rebuildWidgets(); }));
            y += 22;
        }

        // The three slots, labelled with the key that will fire them.
        int sx = left + 12 + LIST_W + 16;
        for (int i = 0; i < 3; i++) {
            int slot = i;
            int x = sx + i * 52, by = top + 32;
            Component label = Component.translatable("uniquesoul.skills.slot", i + 1,
                    key(i).getTranslatedKeyMessage());
            Widgets.SlotButton button = new Widgets.SlotButton(x, by, 24, label, false,
                    () -> drawSlot(slot, x, by), () -> place(slot));
            // An empty choice never highlights a slot, because an empty slot also holds "".
            button.selected = !chosen.isEmpty() && chosen.equals(pending[i]);
            addRenderableWidget(button);
        }

        // The footer.
        int fy = top + H - 26, w = 96;
        // Confirm and Cancel stay disabled while the staging matches the server's deck.
        boolean changed = !Arrays.equals(pending, ClientSoulState.slots());
        Widgets.SoulButton confirm = addRenderableWidget(new Widgets.SoulButton(left + 12, fy, w,
                Component.translatable("uniquesoul.button.confirm"), true,
                b -> PacketDistributor.sendToServer(new Payloads.AssignSlots(pending[0], pending[1], pending[2]))));
        confirm.active = changed;
        Widgets.SoulButton cancel = addRenderableWidget(new Widgets.SoulButton(left + 16 + w, fy, w,
                Component.translatable("uniquesoul.button.cancel"), false, b -> {
                    pending = ClientSoulState.slots().clone();
                    rebuildWidgets();
                }));
        cancel.active = changed;
        addRenderableWidget(new Widgets.SoulButton(left + 20 + w * 2, fy, w,
                Component.translatable("uniquesoul.button.close"), false, b -> onClose()));
    }

    /** Put the chosen skill in a slot, clearing that skill out of any slot it held before. */
    private void place(int slot) {
        if (chosen.isEmpty()) return;
        // A skill may occupy only one slot, so placing it again moves it.
        for (int i = 0; i < 3; i++) if (chosen.equals(pending[i])) pending[i] = "";
        pending[slot] = chosen;
        rebuildWidgets();
    }

    /** The game's own binding for deck slot {@code i}, so the label is right for any user. */
    private static KeyMapping key(int i) {
        // Any index other than 0 or 1 maps to the third key.
        return i == 0 ? KeyBindings.SLOT_1 : i == 1 ? KeyBindings.SLOT_2 : KeyBindings.SLOT_3;
    }

    private void drawSlot(int i, int x, int y) {
        AbilitySpec ability = ClientSoulState.ability(pending[i]);
        if (ability != null) SoulHud.drawAbility(current, ability, x, y, true, false);
    }

    /** Clips a name wider than {@code maxWidth}, ending it with an ellipsis. */
    private String fit(String text, int maxWidth) {
        // Six pixels are kept for the ellipsis, so a 118 px limit cuts the text at 112 px.
        return font.width(text) > maxWidth
                ? font.plainSubstrByWidth(text, maxWidth - 6) + "\u2026" : text;
    }

    @Override
    public void tick() {
        // When the server publishes a new deck, re-base the staging on it.
        if (seenVersion != ClientSoulState.version()) {
            // rebuildWidgets() re-runs init(), which records the new version, so this fires once
            // per server update.
            pending = ClientSoulState.slots().clone();
            rebuildWidgets();
        }
    }

    /**
     * drawSlot() draws with this, so it holds the graphics of the render call in progress.
     */
    private GuiGraphics current;

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        current = g;
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);
        int sx = left + 12 + LIST_W + 16;
        g.drawString(font, Component.translatable("uniquesoul.skills.slots"), sx, top + 20, UiStyle.TEXT_MUTED, false);
        // Under each slot, the key that fires it.
        for (int i = 0; i < 3; i++) {
            Component key = key(i).getTranslatedKeyMessage();
            // Centres the key name under the 24 px slot button.
            g.drawString(font, key, sx + i * 52 + 12 - font.width(key) / 2, top + 60, UiStyle.TEXT_MUTED, false);
        }

        // The description of the highlighted skill.
        int px = sx - 4, py = top + 74, pw = left + W - 12 - px, ph = top + H - 34 - py;
        UiStyle.inset(g, px, py, pw, ph);
        AbilitySpec ability = ClientSoulState.ability(chosen);
        List<Component> lines = new ArrayList<>();
        if (ability != null && ClientSoulState.spec() != null) {
            lines.add(Component.literal(ClientSoulState.abilityName(chosen))
                    .withStyle(s -> s.withColor(0xF8D769)));
            lines.add(Component.translatable("uniquesoul.ability.origin",
                    Texts.principle(ability.principle()), Texts.element(ability.element())));
            lines.addAll(Texts.ability(ClientSoulState.spec(), ability));
            lines.add(Component.translatable("uniquesoul.skills.how"));
        } else {
            lines.add(Component.translatable("uniquesoul.skills.pick"));
        }

        // Text longer than the panel is clipped one pixel inside its border.
        g.enableScissor(px + 1, py + 1, px + pw - 1, py + ph - 1);
        int y = py + 5;
        for (int i = 0; i < lines.size(); i++) {
            // Each line starts one pixel below where the previous wrapped line ended.
            y = UiStyle.wrapped(g, font, lines.get(i), px + 6, y, pw - 12,
                    i == 0 ? UiStyle.TEXT : UiStyle.TEXT_MUTED) + 1;
        }
        g.disableScissor();
    }

    @Override
    public void onClose() {
        // Closing returns to the screen this was opened from.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
