// Stand-in for the loader's RegisterEvent (not served by any registry): fired by the host on the mod bus once per registry; entries go to the host's registrar.
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<?> registryKey;
    private final BiConsumer<ResourceLocation, Object> registrar;

    /** registrar puts each (id, value) into the host's registry named by registryKey. */
    public RegisterEvent(ResourceKey<?> registryKey, BiConsumer<ResourceLocation, Object> registrar) {
        this.registryKey = registryKey;
        this.registrar = registrar;
    }

    public ResourceKey<?> getRegistryKey() {
        return registryKey;
    }

    public <T> void register(ResourceKey<?> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (this.registryKey.equals(registryKey)) registrar.accept(name, valueSupplier.get());
    }
}
