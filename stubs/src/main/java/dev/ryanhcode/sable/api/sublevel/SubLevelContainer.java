// Stand-in for the physics add-on's per-level sub-level container (not served by any registry).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** The sub-levels of one level by id, their plots, and the observers told about additions and removals. */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<Integer, SubLevel> byPlot = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of {@code level}, made on first use: a server container for a server level. */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        synchronized (CONTAINERS) {
            return (T) CONTAINERS.computeIfAbsent(level,
                    l -> l instanceof ServerLevel server ? new ServerSubLevelContainer(server) : new SubLevelContainer(l));
        }
    }

    public Level getLevel() {
        return level;
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** A snapshot, so callers may remove sub-levels while walking it. */
    public List<SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    /** The sub-level whose plot holds this level chunk, or null. */
    public SubLevel getSubLevel(ChunkPos chunk) {
        int dx = chunk.x - LevelPlot.ORIGIN_CHUNK;
        int dz = chunk.z - LevelPlot.ORIGIN_CHUNK;
        if (dx < 0 || dz < 0 || dx >= LevelPlot.GRID_WIDTH * LevelPlot.SIDE_CHUNKS) {
            return null;
        }
        return byPlot.get(dz / LevelPlot.SIDE_CHUNKS * LevelPlot.GRID_WIDTH + dx / LevelPlot.SIDE_CHUNKS);
    }

    /** The lowest plot index no sub-level uses. */
    protected int freePlotIndex() {
        int index = 0;
        while (byPlot.containsKey(index)) {
            index++;
        }
        return index;
    }

    /** Adds a sub-level (a new one, or a client copy of a server one) and tells the observers. */
    public void addSubLevel(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        byPlot.put(subLevel.getPlot().getIndex(), subLevel);
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) {
            return;
        }
        byPlot.remove(subLevel.getPlot().getIndex());
        subLevel.markRemoved();
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }
}
