package com.alsalor.sablecleanup.permissions;

import com.alsalor.sablecleanup.network.SubLevelAction;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * The GUI's capabilities, each exposed as a NeoForge permission node under
 * {@code sablecleanup.*}, so permission handlers can grant or deny them and
 * the GUI only offers actions the player can actually perform. The default
 * resolution is delegated to {@link SableRoles#allows}.
 */
public enum SablePerm {

    OPEN("open", "Open the GUI and view sub-levels, their 3D view and schematics"),
    LIVE("live", "Stream Live view updates (also what 3D-view add-ons such as Blender export use)"),
    TELEPORT("teleport", "Teleport to a sub-level or its plot"),
    MOVE("move", "Move a sub-level (and its family) to you"),
    RENAME("rename", "Rename sub-levels"),
    FREEZE("freeze", "Freeze / unfreeze sub-levels"),
    BOOT("boot", "Boot / un-boot sub-levels (moderation lock)"),
    IGNORE("ignore", "Mark sub-levels as reviewed (ignore flags)"),
    GUARD("guard", "Safeguard / unguard sub-levels"),
    SCHEMATIC("schematic", "Save sub-levels as schematics"),
    SCHEMATIC_MANAGE("schematic_manage", "Upload, import and delete schematic files"),
    DELETE("delete", "Delete sub-levels"),
    DISASSEMBLE("disassemble", "Disassemble sub-levels back into blocks"),
    RESTORE("restore", "See backups of deleted or disassembled builds, restore them as sub-levels, and delete backups"),
    RESCUE("rescue", "Restore builds that didn't load because of a save glitch, or remove the broken piece"),
    BULK("bulk", "Use bulk actions on checked sub-levels"),
    LOG("log", "View the action log (who did what to which sub-level)"),
    RULES("rules", "Change the server-wide Rules"),
    ROLES("roles", "Assign roles with /sablecleanup assign");

    public final String id;
    /** Set as the node's information text so it's clear what a node grants. */
    public final String description;
    public final PermissionNode<Boolean> node;

    SablePerm(String id, String description) {
        this.id = id;
        this.description = description;
        // The default resolver delegates to SableRoles.allows; an installed permission handler may
        // answer instead of it.
        this.node = new PermissionNode<>("sablecleanup", id, PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> SableRoles.allows(player, uuid, this));
        this.node.setInformation(Component.literal("Sable Cleanup: " + id), Component.literal(description));
    }

    /** Resolves this permission for a player. */
    public boolean has(ServerPlayer player) {
        return PermissionAPI.getPermission(player, node);
    }

    /**
     * As {@link #has}, but sends a "no permission" message when denied.
     */
    public boolean check(ServerPlayer player) {
        // Used at action entry points, so the player sees which node is missing, e.g.
        // "sablecleanup.delete".
        if (has(player)) return true;
        player.sendSystemMessage(Component.literal("You don't have permission to do that (sablecleanup." + id + ")."));
        return false;
    }

    /** Maps a mutating action to the capability it requires. */
    public static SablePerm forAction(SubLevelAction action) {
        // A switch expression with no default, so adding a SubLevelAction constant without a case
        // here fails to compile.
        return switch (action) {
            case TELEPORT, TELEPORT_TO_PLOT -> TELEPORT;
            case MOVE_SUBLEVEL_TO_PLAYER -> MOVE;
            case DELETE -> DELETE;
            case TOGGLE_FREEZE, RESET_MOMENTUM -> FREEZE;
            case SAVE_SCHEMATIC -> SCHEMATIC;
            case DISASSEMBLE -> DISASSEMBLE;
            case TOGGLE_BOOT -> BOOT;
            case TOGGLE_IGNORE -> IGNORE;
            case TOGGLE_SAFEGUARD -> GUARD;
        };
    }

    /** Looks a node up by its string id, or {@code null} if unknown. */
    public static SablePerm byId(String id) {
        // Linear scan over the few constants; returns null on an unknown id, and callers must
        // handle that.
        for (SablePerm p : values()) if (p.id.equals(id)) return p;
        return null;
    }

    /** The ids of every permission this player currently has. */
    public static Set<String> heldBy(ServerPlayer player) {
        // Insertion-ordered so the ids follow declaration order, keeping the list sent to the
        // client stable.
        Set<String> held = new LinkedHashSet<>();
        for (SablePerm p : values()) if (p.has(player)) held.add(p.id);
        return held;
    }
}
