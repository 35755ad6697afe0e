// Stand-in for the loader's DeferredHolder (not served by any registry): a registry entry's id, bound to its value when the RegisterEvent runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Registry object not present: " + id);
        return v;
    }
}
