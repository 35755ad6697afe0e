/*
 * Handles client-side events for the sub-level list and schematic uploads. Each client tick drains
 * clicks of the open-list key: a press either closes an open list screen or sends the server a
 * reload request for the player's current dimension. On logout it clears the diagram mesh cache
 * and resets the upload HUD. The nested class listens on the mod bus to register the resource
 * reload listeners and the upload HUD layer during client setup.
 */
package com.alsalor.sablecleanup.client;

import com.alsalor.sablecleanup.client.remote.RemoteClient;
import com.alsalor.sablecleanup.diagram.DiagramViewport;
import com.alsalor.sablecleanup.network.ReloadSubLevelListPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT)
public final class SableCleanupClientEvents {
    private SableCleanupClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The while loop consumes every queued press, so several presses within one tick are each
        // handled and none is left over for a later tick.
        while (SableCleanupKeyMappings.OPEN_LIST.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft.player;
            // The press is dropped when no player exists or the connection lacks the reload
            // payload channel, so nothing is sent to a server that cannot receive it.
            if (player == null || !player.connection.hasChannel(ReloadSubLevelListPayload.TYPE)) {
                continue;
            }
            // Pressing the key again while the list is open closes it.
            if (minecraft.screen instanceof SableListScreen) {
                minecraft.setScreen(null);
                continue;
            }
            // No screen is opened here; only a request carrying the current dimension's id goes to
            // the server.
            PacketDistributor.sendToServer(new ReloadSubLevelListPayload(player.level().dimension().location()));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears cached meshes and upload HUD state so none of it carries over into the next
        // connection.
        DiagramViewport.clearMeshCache();
        UploadHud.reset();
    }

    /**
     * Setup-time registration events arrive on the mod bus, while the outer class listens on the
     * default game bus.
     */
    @EventBusSubscriber(modid = "sablecleanup", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // Cached diagram meshes and remote-client state depend on the loaded resources.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> DiagramViewport.clearMeshCache());
            // The casts choose the ResourceManagerReloadListener form, so the lambda and the
            // method reference each run after every client resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) RemoteClient::onResourcesReloaded);
        }

        @SubscribeEvent
        public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
            // Drawn above the action bar.
            event.registerAbove(VanillaGuiLayers.OVERLAY_MESSAGE,
                    ResourceLocation.fromNamespaceAndPath("sablecleanup", "schematic_upload"),
                    UploadHud::render);
        }
    }
}
