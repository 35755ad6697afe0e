// Stand-in for the loader's ModContainer (not served by any registry): a mod id, its own event bus and its registered configs.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId) {
        this.modId = modId;
        this.eventBus = BusBuilder.builder().build();
        ModList.get().add(modId);
    }

    public String getModId() {
        return modId;
    }

    /** The mod bus: config, registration and setup events go here. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    /** STARTUP configs load at once from config/; the others wait for the host's ModConfig.loadConfigs. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        if (type == ModConfig.Type.STARTUP) config.load(FMLPaths.CONFIGDIR.get());
    }
}
