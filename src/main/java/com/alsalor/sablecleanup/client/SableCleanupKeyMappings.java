/*
 * Declares the mod's two key mappings under one shared category and registers both on the mod bus
 * during client setup; the tick handler elsewhere reads OPEN_LIST by consuming its clicks.
 */
package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SableCleanupKeyMappings {
    /**
     * Starts unbound through InputConstants.UNKNOWN, so the list has no key until the player
     * assigns one in the controls menu.
     */
    public static final KeyMapping OPEN_LIST = new KeyMapping(
            "key.sablecleanup.open_list",
            InputConstants.UNKNOWN.getValue(),
            "key.categories.sablecleanup"
    );
    // Bound to Tab by default.
    public static final KeyMapping REMOTE_TURN = new KeyMapping(
            "key.sablecleanup.remote_turn",
            GLFW.GLFW_KEY_TAB,
            "key.categories.sablecleanup"
    );

    private SableCleanupKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Only mappings registered here appear in the controls menu.
        event.register(OPEN_LIST);
        event.register(REMOTE_TURN);
    }
}
