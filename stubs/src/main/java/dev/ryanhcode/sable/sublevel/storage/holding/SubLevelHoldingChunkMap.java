// Stand-in for the physics add-on's holding-chunk map (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * Unloaded sub-levels held in memory by the chunk they are filed under until saved to storage, and brought back
 * when that chunk is held again.
 */
public class SubLevelHoldingChunkMap {
    private final ServerSubLevelContainer container;
    private final SubLevelStorage storage;
    private final Map<UUID, HoldingSubLevel> held = new LinkedHashMap<>();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container, SubLevelStorage storage) {
        this.container = container;
        this.storage = storage;
    }

    public SubLevelStorage getStorage() {
        return storage;
    }

    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        return held.get(id);
    }

    public void hold(HoldingSubLevel subLevel) {
        held.put(subLevel.data().uuid(), subLevel);
    }

    /** Writes every held sub-level to storage and lets go of it. */
    public void saveAll() {
        Map<ChunkPos, List<SubLevelData>> byChunk = new LinkedHashMap<>();
        for (HoldingSubLevel h : held.values()) {
            byChunk.computeIfAbsent(h.chunk(), c -> new ArrayList<>()).add(h.data());
        }
        byChunk.forEach(storage::append);
        held.clear();
    }

    /** Brings back every sub-level filed under {@code chunk}, held in memory or stored. */
    public List<ServerSubLevel> loadChunk(ChunkPos chunk) {
        List<SubLevelData> data = new ArrayList<>();
        held.values().removeIf(h -> h.chunk().equals(chunk) && data.add(h.data()));
        data.addAll(storage.take(chunk));
        List<ServerSubLevel> loaded = new ArrayList<>();
        for (SubLevelData d : data) {
            loaded.add(container.restore(d));
        }
        return loaded;
    }
}
