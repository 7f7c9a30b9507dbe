// Stand-in for Minecraft's EditBox (not the real game): a one-line text field; the cursor stays at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) set(value.substring(0, maxLength));
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setValue(String text) {
        set(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String getValue() {
        return value;
    }

    /** Inserts at the end, as far as the length limit allows; control characters and § are dropped. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(c -> c >= 32 && c != 127 && c != 167).forEach(clean::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        set(value + add);
    }

    private void set(String next) {
        value = next;
        if (responder != null) responder.accept(next);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= 32 && codePoint != 127 && codePoint != 167) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Backspace removes one code point even with Ctrl held, which in the real box deletes a
        // whole word; arrows, Home, End and clipboard shortcuts are not handled here.
        if (keyCode == 259 && !value.isEmpty()) {
            set(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        return keyCode == 259 || keyCode == 261;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return visible && isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070);
    }

    @Override
    protected String label() {
        return getMessage().getString() + ": " + value + (isFocused() ? "_" : "") + (editable ? "" : " (read-only)");
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
