/*
 * Removes ragdoll sub-levels across all server levels once their lifetime timestamp falls before a
 * configured age, checking on a fixed tick interval. For each level, removals are gathered first
 * and then applied. They are then logged as one ActionLog entry with a count.
 */
package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.compat.RagdollCompat;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Periodically removes ragdoll sub-levels older than the configured number of
 * minutes, logging each batch.
 */
public final class RagdollCleaner {
    public static final RagdollCleaner INSTANCE = new RagdollCleaner();

    private RagdollCleaner() {}

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        int minutes = SableLimits.RAGDOLL_CLEANUP_MINUTES.get();
        // Checked once every 1200 ticks.
        if (minutes <= 0 || event.getServer().getTickCount() % 1200 != 0) return;
        // Example: 5 minutes gives a cutoff 300,000 ms before now.
        long cutoff = System.currentTimeMillis() - minutes * 60_000L;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // Levels without a sub-level container are skipped.
            if (container == null) continue;
            SubLevelLifetimeData lifetimes = SubLevelLifetimeData.getOrCreate(level);
            List<SubLevel> old = new ArrayList<>();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!RagdollCompat.isRagdoll(subLevel)) continue;
                // Only ragdolls whose timestamp from getOrRecordTransient is older than the cutoff
                // are queued.
                if (lifetimes.getOrRecordTransient(subLevel.getUniqueId()) < cutoff) old.add(subLevel);
            }
            // Removal runs after the scan so the container's collection is not changed while it is
            // being iterated.
            for (SubLevel subLevel : old) container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            if (!old.isEmpty()) {
                ActionLog.record(event.getServer(), "(automatic)", "ragdoll cleanup", old.size() + " ragdoll part(s)",
                        level.dimension().location().getPath(), "removed (older than " + minutes + " min)");
            }
        }
    }
}
