// Stand-in for the game's Tooltip (not served by any registry): a message wrapped for display.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    public static final int MAX_WIDTH = 170;
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /**
     * The narration is dropped here, while the game's Tooltip keeps it as the tooltip's narrated
     * text.
     */
    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return minecraft.font.split(message, MAX_WIDTH);
    }
}
