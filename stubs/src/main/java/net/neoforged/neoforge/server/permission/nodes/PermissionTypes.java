// Stand-in for the loader's PermissionTypes (not served by any registry): the built-in node value types the mod uses.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();

    private PermissionTypes() {
    }
}
