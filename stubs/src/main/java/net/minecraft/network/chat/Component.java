// Stand-in for the game's Component: a piece of text with a style and child components.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text, without its siblings. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and all its siblings. */
    default String getString() {
        StringBuilder builder = new StringBuilder(text());
        for (Component sibling : getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /** Visits each text piece with its effective style, in order. */
    default void visit(BiConsumer<Style, String> visitor, Style parent) {
        Style style = getStyle().applyTo(parent);
        if (!text().isEmpty()) {
            visitor.accept(style, text());
        }
        for (Component sibling : getSiblings()) {
            sibling.visit(visitor, style);
        }
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }
}
