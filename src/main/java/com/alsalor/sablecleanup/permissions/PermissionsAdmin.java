/*
 * Serves the permissions editor to players who pass the roles check. sendTable builds one row per
 * online player from stored role assignments and per-permission overrides, sorts the rows by name
 * and sends them with the list of role names. edit validates the requested change, stores it in
 * the same assignments, logs it, then resends the table to the requester. It also sends the edited
 * player their freshly resolved permission ids. Both methods call SablePerm.ROLES.check first, and
 * that call messages the requester when it denies.
 */
package com.alsalor.sablecleanup.permissions;

import com.alsalor.sablecleanup.actions.ActionLog;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.PermissionsAdminPayloads;
import com.alsalor.sablecleanup.network.PermissionsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Builds and applies the permission-management payloads: assembles {@link
 * PermissionsAdminPayloads.Data} from the online players plus their overrides
 * and applies {@link PermissionsAdminPayloads.Edit}s (re-checking the
 * {@code roles} gate server-side), then pushes a {@link PermissionsPayload}
 * to the edited player with their updated permissions.
 */
public final class PermissionsAdmin {

    /**
     * Holds only static methods and is never instantiated.
     */
    private PermissionsAdmin() {}

    /**
     * Only online players appear, because rows come from the player list. Players who have stored
     * assignments but are offline are not included.
     */
    public static void sendTable(ServerPlayer requester) {
        if (!SablePerm.ROLES.check(requester)) return;
        MinecraftServer server = requester.server;
        SableRoles.Assignments assignments = SableRoles.Assignments.get(server);

        List<PermissionsAdminPayloads.PlayerRow> rows = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            SableRoles.Assignments.Entry entry = assignments.get(p.getUUID());
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            // Each override maps a permission id to a Boolean: true puts it in granted and false
            // in denied. With no entry, both lists stay empty and the role is sent as "".
            if (entry != null) entry.overrides().forEach((perm, v) -> (v ? granted : denied).add(perm));
            rows.add(new PermissionsAdminPayloads.PlayerRow(
                p.getUUID(), p.getGameProfile().getName(),
                entry != null ? entry.role() : "",
                SableRoles.isOpWithAll(p),
                List.copyOf(SablePerm.heldBy(p)), granted, denied));
        }
        // Lower-casing with Locale.ROOT gives a case-insensitive order that does not depend on the
        // server's default locale.
        rows.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));

        // Flag when a non-default permission handler is active.
        boolean external = !PermissionAPI.getActivePermissionHandler().getPath().equals("default_handler");
        // Role names come from the keys of SableRoles.roles(), in that map's iteration order.
        PayloadHandling.send(requester, new PermissionsAdminPayloads.Data(rows, List.copyOf(SableRoles.roles().keySet()), external));
    }

    public static void edit(ServerPlayer requester, PermissionsAdminPayloads.Edit e) {
        // Repeats the gate from sendTable because an Edit packet can arrive without the client
        // ever having been sent the table.
        if (!SablePerm.ROLES.check(requester)) return;
        MinecraftServer server = requester.server;
        // Only online players can be edited.
        ServerPlayer target = server.getPlayerList().getPlayer(e.player());
        // Refreshing the table after the message drops the departed player from the requester's
        // view.
        if (target == null) {
            requester.sendSystemMessage(Component.literal("That player is no longer online."));
            sendTable(requester);
            return;
        }
        String name = target.getGameProfile().getName();
        SableRoles.Assignments assignments = SableRoles.Assignments.get(server);
        switch (e.op()) {
            case SET_ROLE -> {
                // An empty value clears the role by storing null. Any other value is lower-cased
                // and must name a known role, or the edit stops before logging or refreshing.
                String role = e.value().toLowerCase(Locale.ROOT);
                if (!role.isEmpty() && !SableRoles.roles().containsKey(role)) {
                    requester.sendSystemMessage(Component.literal("Unknown role \"" + role + "\"."));
                    return;
                }
                assignments.set(target.getUUID(), name, role.isEmpty() ? null : role);
            }
            case GRANT, DENY, RESET -> {
                // Unknown permission ids are dropped with no message, log entry or refresh.
                if (SablePerm.byId(e.value()) == null) return;
                // RESET stores null to remove the override, GRANT stores true, and DENY stores
                // false.
                assignments.setOverride(target.getUUID(), name, e.value(),
                    e.op() == PermissionsAdminPayloads.Op.RESET ? null : (e.op() == PermissionsAdminPayloads.Op.GRANT));
            }
        }
        // The detail text is the lower-cased op plus the raw value, such as "grant delete" or
        // "set_role " when a role is cleared.
        ActionLog.record(requester.server,
            requester.getGameProfile().getName(), "permissions", name, "", e.op().name().toLowerCase(Locale.ROOT) + " " + e.value());
        // Refresh the requester's table and the edited player's gating.
        sendTable(requester);
        // Sends the target the ids from SablePerm.heldBy, resolved through the permission API
        // after the assignment change above.
        PayloadHandling.send(target, new PermissionsPayload(List.copyOf(SablePerm.heldBy(target))));
    }
}
