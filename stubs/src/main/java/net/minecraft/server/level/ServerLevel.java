// Stand-in for the game's ServerLevel (not served by any registry): a level of the server with saved data in its
// data/ folder, chunk tickets, structure templates and its players.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path storageFolder;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();

    /** storageFolder is the dimension's folder in the world (the world folder itself for the overworld). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path storageFolder) {
        super(dimension, false);
        this.server = server;
        this.storageFolder = storageFolder;
        this.dataStorage = new DimensionDataStorage(storageFolder.resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    @Override
    public List<ServerPlayer> players() {
        // A new list is built on each call, unlike the game's live player list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Writes the level's dirty saved data. */
    public void save() {
        dataStorage.save();
    }
}
