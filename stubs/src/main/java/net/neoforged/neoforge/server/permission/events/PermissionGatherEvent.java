// Stand-in for the loader's PermissionGatherEvent (not served by any registry): collects every mod's permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Duplicate nodes are kept in this stub, unlike NeoForge, which throws when one is added.
 */
public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            Collections.addAll(nodes, toAdd);
        }

        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableList(nodes);
        }
    }
}
