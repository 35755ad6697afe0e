// Stand-in for the game's Options (not served by any registry): the key mappings and settings the
// mod reads.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Carries only four of the game's key mappings and two of its options, with fixed defaults and no
 * loading from or saving to the options file.
 */
public class Options {
    public boolean hideGui;
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>(1.0);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Double> notificationDisplayTime() {
        return notificationDisplayTime;
    }
}
