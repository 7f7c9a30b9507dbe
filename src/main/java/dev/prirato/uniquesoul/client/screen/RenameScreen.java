/*
 * Lets the player name the soul or an ability: suggestions become buttons stacked above an edit
 * box, and a click copies one into it. Saving strips the text and, if anything remains, sends
 * target, name and the first flag to the server, then returns to the parent. A counter above the
 * field counts code points against SoulRules.NAME_MAX, and a note below tells whether custom names
 * are enabled.
 */
package dev.prirato.uniquesoul.client.screen;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.net.SoulRules;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Choosing a name: suggestions stand above the field as buttons; a click puts the
 * suggestion into the field. What stands in the field is saved.
 */
public class RenameScreen extends Screen {
    private final Screen parent;
    /** "soul" for the soul's name, else the name of the ability. */
    private final String target;
    /**
     * True for the first naming; it changes the title, the cancel label and which widget takes
     * focus.
     */
    private final boolean first;
    private EditBox field;
    private int left;
    private int top;
    private static final int W = 280;
    private static final int H = 168;

    public RenameScreen(Screen parent, String target, boolean first) {
        super(Component.translatable(first ? "uniquesoul.screen.first_name" : "uniquesoul.screen.rename"));
        this.parent = parent;
        this.target = target;
        this.first = first;
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;
        // The soul gets the full suggestion list; any other target gets a one-element list with
        // the generated ability name.
        List<String> suggestions = "soul".equals(target)
                ? ClientSoulState.suggestedNames()
                : List.of(ClientSoulState.generatedAbilityName());
        int y = top + 30;
        for (String name : suggestions) {
            addRenderableWidget(new Widgets.SoulButton(left + 12, y, 256,
                    Component.literal(name), false, b -> field.setValue(name)));
            // Buttons stack 22 pixels apart from top + 30; with three suggestions y ends at top +
            // 96 and the field sits at top + 110.
            y += 22;
        }
        field = new EditBox(font, left + 12, y + 14, 256, 18,
                Component.translatable("uniquesoul.rename.field"));
        // Maximum length of the name, the same limit as in the counter.
        field.setMaxLength(SoulRules.NAME_MAX);
        String current = "soul".equals(target) ? ClientSoulState.name() : ClientSoulState.abilityName();
        field.setValue(current);
        // With custom names disabled, typing into the field is turned off.
        field.setEditable(ClientSoulState.customNamesAllowed());
        addRenderableWidget(field);

        int by = top + H - 26;
        addRenderableWidget(new Widgets.SoulButton(left + 12, by, 124,
                Component.translatable("uniquesoul.button.save"), true, b -> save()));
        Widgets.SoulButton cancel = addRenderableWidget(new Widgets.SoulButton(left + 20 + 124, by, 124,
                Component.translatable(first ? "uniquesoul.button.keep_suggested"
                        : "uniquesoul.button.cancel"), false, b -> this.onClose()));
        // On a first naming the field takes focus; otherwise Cancel does, so Enter leaves without
        // saving.
        setInitialFocus(first ? field : cancel);
    }

    private void save() {
        String name = field.getValue().strip();
        // An empty or whitespace-only name does nothing and keeps the screen open.
        if (name.isEmpty()) return;
        PacketDistributor.sendToServer(new Payloads.RenameRequest(target, name, first));
        this.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        UiStyle.window(g, left, top, W, H);
        g.drawString(font, getTitle(), left + 12, top + 10, UiStyle.TEXT, false);
        Component hint = Component.translatable("soul".equals(target)
                ? "uniquesoul.rename.suggested" : "uniquesoul.rename.ability_hint");
        g.drawString(font, hint, left + 12, top + 20, UiStyle.TEXT_MUTED, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Drawn after super.render so the counter and note sit above the widgets.
        super.render(g, mouseX, mouseY, partial);
        // Counts code points rather than UTF-16 chars, so a character outside the basic plane
        // counts once; the counter turns red above NAME_MAX.
        int length = field.getValue().codePointCount(0, field.getValue().length());
        Component counter = Component.translatable("uniquesoul.rename.counter", length, SoulRules.NAME_MAX);
        g.drawString(font, counter, field.getX(), field.getY() - 11,
                length > SoulRules.NAME_MAX ? 0xFFEF7895 : UiStyle.TEXT_MUTED, false);
        // Below the field: a hint about the filter, or that own names are turned off.
        Component note = Component.translatable(ClientSoulState.customNamesAllowed()
                ? "uniquesoul.rename.filter_note" : "uniquesoul.rename.custom_off_hint");
        UiStyle.wrapped(g, font, note, field.getX(), field.getY() + 22, 256, UiStyle.TEXT_MUTED);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
