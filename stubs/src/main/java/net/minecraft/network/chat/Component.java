// Stand-in for the game's chat Component (not served by any registry): plain text, translation keys, styles, siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /**
     * Unlike the game, the key is never looked up in a language file: getString gives the key and
     * then each argument after a space, not the arguments filled into a format.
     */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without siblings. */
    String getContentsString();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent out = plainCopy().setStyle(getStyle());
        for (Component c : getSiblings()) out.append(c.copy());
        return out;
    }

    MutableComponent plainCopy();

    private FormattedCharSequence visualOrderText(Style parent) {
        Style style = getStyle().applyTo(parent);
        String own = getContentsString();
        List<Component> siblings = getSiblings();
        return sink -> {
            if (!FormattedCharSequence.forward(own, style).accept(sink)) return false;
            for (Component c : siblings) {
                if (!((Component) c).visualOrderText(style).accept(sink)) return false;
            }
            return true;
        };
    }
}
