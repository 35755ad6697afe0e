// Stand-in for the game's CommonComponents (not served by any registry): the shared stock texts the mod uses.
package net.minecraft.network.chat;

public class CommonComponents {
    /**
     * Literal; the game translates these.
     */
    public static final Component OPTION_ON = Component.literal("ON");
    public static final Component OPTION_OFF = Component.literal("OFF");

    public static MutableComponent optionStatus(Component message, boolean on) {
        return Component.empty().append(message.copy()).append(": ").append(on ? OPTION_ON : OPTION_OFF);
    }
}
