// Stand-in for Minecraft's MutableComponent (not the real game): only what Unique Soul calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private final String text;
    private final TranslatableContents translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, TranslatableContents translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** The translation this component shows, or null for a literal one. */
    public TranslatableContents getContents() {
        // A literal component gives null here, unlike the game, where every component has contents
        // and a literal one holds plain text contents.
        return translatable;
    }

    @Override
    public String getContentsText() {
        return translatable != null ? translatable.resolve() : text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, translatable);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return text.isEmpty() ? this : append(Component.literal(text));
    }

    public MutableComponent append(Component component) {
        siblings.add(component);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return setStyle(modifier.apply(style));
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int color) {
        return setStyle(style.withColor(color));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && Objects.equals(text, c.text)
                && Objects.equals(translatable, c.translatable) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(translatable != null ? translatable.toString() : "literal{" + text + "}");
        if (!style.isEmpty()) {
            b.append('[').append(style).append(']');
        }
        if (!siblings.isEmpty()) {
            b.append(siblings);
        }
        return b.toString();
    }
}
