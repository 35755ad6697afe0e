// Stand-in for the game's InventoryScreen (not served by any registry): only the paperdoll helper,
// which draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends Screen {
    private InventoryScreen() {
        super(Component.empty());
    }

    /**
     * Draws nothing, unlike the game's, which renders the entity.
     */
    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
