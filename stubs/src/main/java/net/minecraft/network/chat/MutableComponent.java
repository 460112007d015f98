// Stand-in for Minecraft's mutable text component (contents, style, siblings).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final List<Object> args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, List<Object> args, boolean translatable) {
        this.text = text;
        this.args = List.copyOf(args);
        this.translatable = translatable;
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = new MutableComponent(c.text(), c.args(), c.isTranslatable());
        m.style = c.getStyle();
        m.siblings.addAll(c.getSiblings());
        return m;
    }

    @Override public String text() { return text; }
    @Override public List<Object> args() { return args; }
    @Override public boolean isTranslatable() { return translatable; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    /**
     * Accepts any Component with matching parts; Minecraft's equals requires another
     * MutableComponent.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof Component c && c.isTranslatable() == translatable && text.equals(c.text())
            && args.equals(c.args()) && style.equals(c.getStyle()) && siblings.equals(c.getSiblings());
    }
    @Override public int hashCode() { return Objects.hash(text, args, translatable, style, siblings); }
    @Override public String toString() { return (translatable ? "translation{key='" + text + "', args=" + args + "}" : "literal{" + text + "}") + (siblings.isEmpty() ? "" : siblings); }
}
