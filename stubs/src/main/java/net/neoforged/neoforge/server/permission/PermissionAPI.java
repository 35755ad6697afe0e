// Stand-in for the loader's PermissionAPI (not served by any registry): the default handler, which asks each gathered node's own resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Gathers nodes at server start and resolves each query through the node's default resolver.
 * Unlike NeoForge, no handler event is fired, and the handler id is always
 * neoforge:default_handler rather than taken from config.
 */
public final class PermissionAPI {
    private static final Map<String, PermissionNode<?>> NODES = new ConcurrentHashMap<>();
    private static ResourceLocation activeHandler;

    private PermissionAPI() {
    }

    /** The host calls this at server start: fires PermissionGatherEvent.Nodes and keeps what it gathered. */
    public static void initializePermissionAPI() {
        NODES.clear();
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        for (PermissionNode<?> node : event.getNodes()) {
            if (NODES.putIfAbsent(node.getNodeName(), node) != null) {
                throw new IllegalStateException("Duplicate permission node " + node.getNodeName());
            }
        }
    }

    public static ResourceLocation getActivePermissionHandler() {
        if (activeHandler == null) activeHandler = ResourceLocation.fromNamespaceAndPath("neoforge", "default_handler");
        return activeHandler;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (NODES.get(node.getNodeName()) != node) {
            throw new IllegalStateException("Attempted to query unregistered permission node " + node.getNodeName());
        }
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
