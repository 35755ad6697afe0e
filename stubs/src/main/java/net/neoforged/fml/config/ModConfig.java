// Stand-in for the loader's ModConfig (not served by any registry): one registered spec and its TOML file, loaded and unloaded by the host.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private static final List<ModConfig> ALL = new CopyOnWriteArrayList<>();

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig file;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        ALL.add(this);
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** The file while loaded, else null. */
    public Path getFullPath() {
        return file == null ? null : file.getNioPath();
    }

    /** Every registered config of one type, in registration order. */
    public static List<ModConfig> configs(Type type) {
        return ALL.stream().filter(c -> c.type == type).toList();
    }

    /** Loads every config of the type from the folder (config/ for STARTUP, CLIENT, COMMON; <world>/serverconfig/ for SERVER). */
    public static void loadConfigs(Type type, Path dir) {
        for (ModConfig config : configs(type)) config.load(dir);
    }

    public static void unloadConfigs(Type type) {
        for (ModConfig config : configs(type)) config.unload();
    }

    /** Reads (creating or correcting) the file in dir, binds the spec and fires ModConfigEvent.Loading on the mod bus. */
    public synchronized void load(Path dir) {
        if (file != null) unload();
        Path path = dir.resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        cfg.load();
        spec.acceptConfig(cfg);
        file = cfg;
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Re-reads the file after it changed on disk and fires ModConfigEvent.Reloading. */
    public synchronized void reload() {
        file.load();
        spec.acceptConfig(file);
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    public synchronized void unload() {
        if (file == null) return;
        container.getEventBus().post(new ModConfigEvent.Unloading(this));
        spec.acceptConfig(null);
        file.close();
        file = null;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
