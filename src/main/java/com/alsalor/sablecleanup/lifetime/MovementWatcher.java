package com.alsalor.sablecleanup.lifetime;

import com.alsalor.sablecleanup.compat.RagdollCompat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Feeds the poses of loaded sub-levels into {@link SubLevelMovementData} every few seconds, so
 * idle time keeps counting (and resets on movement) while nobody has the list open, and keeps
 * their recorded locations current for the commands that read them.
 */
public final class MovementWatcher {
    public static final MovementWatcher INSTANCE = new MovementWatcher();

    /** Checked once every 100 ticks (5 seconds). */
    private static final int CHECK_TICKS = 100;

    private MovementWatcher() {}

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs only on ticks divisible by CHECK_TICKS, including tick 0.
        if (event.getServer().getTickCount() % CHECK_TICKS != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // A level without Sable's container has no sub-levels to watch.
            if (container == null) continue;
            SubLevelMovementData movement = SubLevelMovementData.getOrCreate(level);
            SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
            for (SubLevel subLevel : container.getAllSubLevels()) {
                // Ragdolls are kept out of the movement data, as in the list, which shows them as
                // just moved.
                if (RagdollCompat.isRagdoll(subLevel)) continue;
                // Called for its effect on the stored pose and time; the returned value isn't used
                // here.
                movement.getOrUpdateLastMovedAt(subLevel.getUniqueId(), subLevel.logicalPose());
                // Refreshes the recorded position and name on every check.
                locations.recordSeen(subLevel.getUniqueId(), SubLevelLocationData.posOf(subLevel), subLevel.getName());
            }
        }
    }
}
