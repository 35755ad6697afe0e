// Stand-in for the game's NarratedElementType (not served by any registry): narration slots.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
