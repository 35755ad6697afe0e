// Stand-in for the loader's PermissionType (not served by any registry): the value type a permission node resolves to.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    PermissionType() {
    }
}
