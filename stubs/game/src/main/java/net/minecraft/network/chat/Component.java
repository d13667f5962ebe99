// Stand-in for Minecraft's Component: a text with an optional colour and bold style, and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;
    private Integer color;
    private boolean bold;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            // Every format, italic or underline too, turns on bold here; Minecraft keeps each
            // format separate.
            if (f.isFormat()) bold = true;
            else color = f.getColor();
        }
        return this;
    }

    /** The plain text of this component and its siblings. */
    public String getString() {
        StringBuilder sb = new StringBuilder();
        visit(null, false, (s) -> sb.append(s.text()));
        return sb.toString();
    }

    /** One run of text with its own style: colour (null = the caller's) and bold. */
    public record Segment(String text, Integer color, boolean bold) {}

    /** Visits the runs in order, siblings inheriting this component's style. */
    public void visit(Integer parentColor, boolean parentBold, Consumer<Segment> out) {
        Integer c = color != null ? color : parentColor;
        boolean b = bold || parentBold;
        if (!text.isEmpty()) out.accept(new Segment(text, c, b));
        for (Component s : siblings) s.visit(c, b, out);
    }

    @Override
    public String toString() {
        return getString();
    }
}
