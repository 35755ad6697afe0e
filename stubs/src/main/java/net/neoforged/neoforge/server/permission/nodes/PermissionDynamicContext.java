// Stand-in for the loader's PermissionDynamicContext (not served by any registry): extra context passed to a resolver; the mod passes none.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private final String key;
    private final T value;

    public PermissionDynamicContext(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
