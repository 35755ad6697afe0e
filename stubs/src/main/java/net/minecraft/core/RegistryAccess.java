// Stand-in for the game's RegistryAccess (not served by any registry): the registries a level or server can see.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Sees the built-in registries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        // Built-in registries only, unlike the game's.
        return Optional.ofNullable((Registry<T>) BuiltInRegistries.byKey(key));
    }
}
