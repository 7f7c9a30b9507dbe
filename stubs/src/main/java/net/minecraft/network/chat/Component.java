// Stand-in for Minecraft's Component (not the real game): only what Unique Soul calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings. */
    String getContentsText();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContentsText());
        for (Component sibling : getSiblings()) {
            b.append(sibling.getString());
        }
        return b.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    MutableComponent plainCopy();

    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            c.append(sibling);
        }
        return c;
    }

    /**
     * Lays the parts out in forward order only, unlike the game, which passes the component to the
     * current language, whose client version reorders right-to-left text.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.composite(visualParts(Style.EMPTY));
    }

    private List<FormattedCharSequence> visualParts(Style parent) {
        Style style = getStyle().applyTo(parent);
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.forward(getContentsText(), style));
        for (Component sibling : getSiblings()) {
            parts.add(sibling.getVisualOrderText(style));
        }
        return parts;
    }

    private FormattedCharSequence getVisualOrderText(Style parent) {
        return FormattedCharSequence.composite(visualParts(parent));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, new TranslatableContents(key, fallback, args));
    }
}
