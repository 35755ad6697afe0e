package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RateLimits;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Times schematic uploads at the configured wire speed: the finished file is persisted only
 * after the transfer time has passed, and progress is sent back to drive the client's bar.
 */
public final class SchematicUploads {

    public static final SchematicUploads INSTANCE = new SchematicUploads();

    /** Progress every N ticks (4 = five steps a second). */
    private static final int PROGRESS_EVERY = 4;
    /** Even a tiny file takes a beat - quick uploads should still look like work. */
    private static final long MIN_TICKS = 20;

    private record Job(String fileName, long start, long end) {}
    private final Map<UUID, Job> jobs = new HashMap<>();

    private SchematicUploads() {}

    /** Ticks the incoming bytes take at the configured wire speed, rounded up. */
    static long ticksFor(long bytes, long bytesPerSecond) {
        // Ceiling division at 20 ticks a second, e.g. 1000 bytes at 300 B/s gives (20000 + 299) /
        // 300 = 67 ticks; anything under 20 ticks is raised to MIN_TICKS. A zero rate would throw.
        return Math.max(MIN_TICKS, (bytes * 20 + bytesPerSecond - 1) / bytesPerSecond);
    }

    /** Begin timing an upload that has received its first chunk. */
    void start(ServerPlayer player, String fileName, long bytes) {
        // One upload per player: a second start while a job runs is refused with a rate-limited
        // notice and does not replace the running job.
        if (jobs.containsKey(player.getUUID())) {
            RateLimits.INSTANCE.tell(player, "schematic-upload",
                    "[Sable Cleanup] Wait for the current schematic upload to finish.");
            return;
        }
        long now = player.server.getTickCount();
        // The end tick is fixed here from the size and rate in force now; a later config change
        // does not alter a running job.
        jobs.put(player.getUUID(), new Job(fileName, now,
                now + ticksFor(bytes, SableLimits.SCHEMATIC_BYTES_PER_SECOND.get())));
        // Sends 0% straight away so the client's bar appears before the first tick.
        send(player, fileName, 0);
    }

    private static void send(ServerPlayer player, String fileName, int percent) {
        PayloadHandling.send(player, new SchematicUploadProgressPayload(fileName, percent));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // No work at all on ticks with no uploads running.
        if (jobs.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // Finished jobs are collected and finished after removeIf, so finishUpload never runs
        // while the job map is being iterated.
        Map<ServerPlayer, Job> done = new HashMap<>();

        jobs.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Job job = entry.getValue();
            // A player who is no longer online drops the job without a finish or a message.
            if (player == null) return true;
            if (now >= job.end()) {
                done.put(player, job);
                return true;
            }
            // Progress is sent on every fourth tick after start, e.g. start 100 and end 167
            // reports 5% at tick 104; end > start always holds, since MIN_TICKS is at least 20.
            if ((now - job.start()) % PROGRESS_EVERY == 0) {
                send(player, job.fileName(),
                        (int) ((now - job.start()) * 100 / (job.end() - job.start())));
            }
            return false;
        });

        // Only once the transfer time has passed is the file finished; a failed finish
        // reports CANCELLED (-1) so the client shows a cancelled bar.
        done.forEach((player, job) -> send(player, job.fileName(),
                SchematicBrowser.finishUpload(player, job.fileName()) ? 100 : SchematicUploadProgressPayload.CANCELLED));
    }

    /** Changing dimension mid-transfer cancels the upload. */
    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Removed before the message, so the job cannot finish later in this tick.
        Job job = jobs.remove(event.getEntity().getUUID());
        if (job != null && event.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(
                    "[Sable Cleanup] Schematic upload cancelled: you changed dimension."));
            send(player, job.fileName(), SchematicUploadProgressPayload.CANCELLED);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the job silently; the upload is never finished.
        jobs.remove(event.getEntity().getUUID());
    }
}
