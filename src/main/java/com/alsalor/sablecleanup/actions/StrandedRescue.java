package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.SubLevelContainerListener;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.RescuePayloads;
import com.alsalor.sablecleanup.network.SubLevelEntry;
import com.alsalor.sablecleanup.unloaded.SubLevelScanCache;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelLoader;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelScanner;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Rescues stranded builds:
 * <ol>
 *   <li>load the stranded group's chunks,</li>
 *   <li>perform the chosen remedy: bring the broken piece back next to the
 *       rest of the group (BACK), delete it (DELETE, backed up first), or move
 *       it to the actor (HERE),</li>
 *   <li>wait for the next level save and re-check the stranding,</li>
 *   <li>once the loader releases the chunks, log the outcome, tell the owners
 *       and the actor.</li>
 * </ol>
 *
 * <p>One job at a time. Group membership comes from the disk scan's Found
 * list; live positions come from the container once the members are back.
 */
public final class StrandedRescue {

    public static final StrandedRescue INSTANCE = new StrandedRescue();

    public enum Mode {
        /** Bring the broken piece back next to the group, or just reload the group when there's no broken piece. */
        BACK,
        /** Delete the broken piece (backed up, owner told). */
        DELETE,
        /** Move the broken piece and what's attached to it to the actor. */
        HERE;

        public static Mode byName(String name) {
            for (Mode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) return mode;
            }
            return null;
        }
    }

    private static final class Job {
        final CommandSourceStack actor;
        final ServerLevel level;
        final UUID startId;
        /** The broken/runaway piece, or null for a pure reload. */
        @Nullable
        final UUID runawayId;
        final Mode mode;
        /** Members of the stranded group by id (runaway included). */
        final List<UUID> group;
        /** Where the broken piece was last seen, if known. */
        @Nullable
        final BlockPos lastSeen;
        @Nullable
        ActionLog.Target target;
        /** Outcome text once the operation ran; null while still loading. */
        @Nullable
        String done;
        boolean saved;

        Job(CommandSourceStack actor, ServerLevel level, UUID startId, @Nullable UUID runawayId, Mode mode, List<UUID> group, @Nullable BlockPos lastSeen) {
            this.actor = actor;
            this.level = level;
            this.startId = startId;
            this.runawayId = runawayId;
            this.mode = mode;
            this.group = group;
            this.lastSeen = lastSeen;
        }
    }

    private Job job;

    private StrandedRescue() {
    }

    /**
     * Starts a restore for the group containing {@code startId} (runaway or
     * stranded member). DELETE and HERE need the runaway piece; BACK without
     * one just reloads the group.
     */
    public void start(CommandSourceStack actor, ServerLevel level, UUID startId, Mode mode) {
        if (job != null) {
            say(actor, startId, "Another restore is running (started by " + job.actor.getTextName() + "). Wait for it to finish.", true);
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevelScanCache cache = SubLevelScanCache.getOrCreate(level);
        SubLevelEntry.Stranded status = cache.stranded().get(startId);
        // The STRANDED or RUNAWAY flag has to be set for a restore to start. A level without a
        // container, or an id with no stranded entry, is refused the same way.
        if (container == null || status == null
                || !status.has(SubLevelEntry.Stranded.STRANDED | SubLevelEntry.Stranded.RUNAWAY)) {
            say(actor, startId, "That build isn't missing (as of the last check), so there's nothing to restore.", true);
            return;
        }
        // A group too big for the loader's chunk limit can't be brought back at once.
        if (status.has(SubLevelEntry.Stranded.TOO_BIG)) {
            say(actor, startId, "Can't restore: these " + status.members() + " builds need more than " + SableLimits.MAX_LOADER_CHUNKS.get()
                    + " chunks loaded at once (maxLoaderChunks in sablecleanup-limits.toml).", true);
            return;
        }
        UUID runaway = status.runawayId();
        if (runaway == null && mode != Mode.BACK) {
            say(actor, startId, "There's no broken piece to remove here. Use Restore instead.", true);
            return;
        }
        if (mode == Mode.HERE && actor.getPlayer() == null) {
            say(actor, startId, "Only a player can restore a build that flew out of the world: it comes to them.", true);
            return;
        }
        // Load from the runaway when there is one; fall back to the clicked build.
        UUID loadFrom = runaway != null ? runaway : startId;
        BlockPos lastSeen = SubLevelLocationData.getOrCreate(level).get(loadFrom).map(SubLevelLocationData.Location::pos).orElse(null);
        // The group comes from the scan of the clicked build, not from the runaway, so both ids
        // resolve to the same holding/group set.
        Job job = new Job(actor, level, startId, runaway, mode, groupOf(cache, startId), lastSeen);
        // The job is stored before loadGroup runs, so a callback that fires straight away still
        // finds it as the current job.
        this.job = job;
        // loadGroup's four callbacks, in order: hold the chunks while the action has run but no
        // save has happened yet, run the action once loaded, fail on a load error, and finish when
        // the loader releases. A negative chunk count means the start failed and nothing more is
        // said here.
        int chunks = UnloadedSubLevelLoader.INSTANCE.loadGroup(level, container, loadFrom, () -> job.done != null && !job.saved, loaded -> act(job, container),
                error -> fail(job, "couldn't load the builds: " + error), () -> released(job));
        if (chunks < 0) {
            return;
        }
        say(actor, startId, "Loading the area (" + chunks + " chunks)...", false);
    }

    /** The stranded group's members (by id) from the disk scan. */
    private static List<UUID> groupOf(SubLevelScanCache cache, UUID startId) {
        List<UnloadedSubLevelScanner.Found> found = cache.found();
        UnloadedSubLevelScanner.Found self = found.stream().filter(f -> f.id().equals(startId)).findFirst().orElse(null);
        if (self == null) {
            return List.of(startId);
        }
        Set<UUID> group = new LinkedHashSet<>();
        for (UnloadedSubLevelScanner.Found f : found) {
            if (f.holding().equals(self.holding()) && f.group().equals(self.group())) {
                group.add(f.id());
            }
        }
        return List.copyOf(group);
    }

    /** Everything is in memory now: run the chosen action. */
    private void act(Job job, SubLevelContainer container) {
        // A callback for a job that already failed, finished or was cleared at server stop is
        // ignored. A newer job may hold the slot by then.
        if (this.job != job) {
            return;
        }
        ServerLevel level = job.level;
        if (job.runawayId == null) {
            // Pure reload: the builds were brought back; persist them.
            job.done = "reloaded";
            say(job.actor, job.startId, "Done. Saving on the next autosave (or /save-all)...", false);
            return;
        }
        SubLevel runaway = container.getSubLevel(job.runawayId);
        if (runaway == null) {
            fail(job, "the broken piece didn't load.");
            return;
        }
        job.target = ActionLog.Target.of(level, runaway);
        List<SubLevel> live = job.group.stream().map(container::getSubLevel).filter(Objects::nonNull).toList();
        // Split the group: builds within the stranded-distance radius of the
        // biggest other member stay where they are; the runaway's family,
        // minus those, is what moves.
        SubLevel anchor = live.stream().filter(s -> s != runaway).max(Comparator.comparingLong(StrandedRescue::volume)).orElse(null);
        int near = SableLimits.STRANDED_DISTANCE_CHUNKS.get();
        // Distances are measured in whole chunks between the members' last known positions.
        // Anything within the configured radius of the anchor counts as home and is never moved.
        List<SubLevel> home = anchor == null ? List.of() : live.stream().filter(s -> s != runaway && chunkDistance(s, anchor) <= near).toList();
        // The runaway's whole attached family moves except the home builds, so pieces welded to
        // the anchor stay put.
        List<SubLevel> moving = SubLevelGroups.family(container, runaway).stream().filter(s -> !home.contains(s)).toList();
        boolean booted = SubLevelModerationFlags.getOrCreate(level).isBooted(job.runawayId);
        // With no other build to go back to, BACK brings the piece to the actor like HERE does.
        Mode mode = job.mode == Mode.BACK && anchor == null ? Mode.HERE : job.mode;
        switch (mode) {
            case BACK -> {
                if (booted) {
                    fail(job, job.target.label() + " is booted. Un-boot it first.");
                    return;
                }
                SubLevelActionExecutor.moveFamily(level, container, moving, backOffset(job, level, runaway, anchor, moving, near));
                job.done = "brought back next to " + ActionLog.Target.of(level, anchor).label()
                        + (moving.size() > 1 ? " with " + (moving.size() - 1) + " attached" : "");
            }
            case DELETE -> {
                if (SubLevelModerationFlags.getOrCreate(level).isSafeguarded(job.runawayId)) {
                    fail(job, job.target.label() + " is safeguarded. Remove the guard first.");
                    return;
                }
                SubLevelActionExecutor.deleteSubLevel(job.actor, level, container, runaway);
                // deleteSubLevel may refuse without an exception. A runaway that is still present
                // afterwards is the only sign of that.
                if (container.getSubLevel(job.runawayId) != null) {
                    fail(job, "the delete was refused (see above).");
                    return;
                }
                job.done = "deleted (backed up first)";
            }
            case HERE -> {
                // The moving builds come to the actor, who must be online in this level.
                ServerPlayer actor = job.actor.getPlayer();
                if (actor == null || actor.isRemoved() || actor.serverLevel() != level) {
                    fail(job, "there's nothing to bring it back to, so Restore brings it to you: be online in the same dimension.");
                    return;
                }
                if (booted) {
                    fail(job, job.target.label() + " is booted. Un-boot it first.");
                    return;
                }
                SubLevelActionExecutor.moveFamily(level, container, moving, SubLevelActionExecutor.moveHereOffset(actor, moving));
                job.done = "brought to " + actor.getGameProfile().getName();
            }
        }
        say(job.actor, job.startId, "Done. Saving on the next autosave (or /save-all)...", false);
    }

    /**
     * The offset that moves {@code moving} back: to the runaway's last seen
     * spot when that is loaded and within the stranded-distance radius of the
     * anchor, otherwise set down centred on top of the anchor.
     */
    private static Vector3d backOffset(Job job, ServerLevel level, SubLevel runaway, @Nullable SubLevel anchor, List<SubLevel> moving, int near) {
        BlockPos pos = job.lastSeen;
        // The last seen spot is used only when it is inside build height and its chunk is already
        // loaded. The chunk coordinate is the block coordinate shifted right by 4, so x = 37 gives
        // chunk 2.
        if (pos != null && !level.isOutsideBuildHeight(pos) && level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            ChunkPos deposit = new ChunkPos(pos);
            if (chunkDistance(deposit, new ChunkPos(SubLevelLocationData.posOf(anchor))) <= near) {
                // This sets down the runaway's pose centre half a block into the block and one
                // block above the saved spot.
                return new Vector3d(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5).sub(runaway.logicalPose().position());
            }
        }
        Vector3d[] b = SubLevelActionExecutor.box(moving);
        Vector3d center = new Vector3d(b[0]).add(b[1]).mul(0.5);
        double halfY = (b[1].y - b[0].y) / 2.0;
        Vector3d[] ground = SubLevelActionExecutor.box(List.of(anchor));
        // Puts the bottom of the moving box 2 blocks above the top of the anchor. The result is
        // capped so the top stays under max build height; for example, with a 10-tall box, halfY =
        // 5 and the centre sits at most 6 below the limit.
        double y = Math.min(ground[1].y + 2.0 + halfY, level.getMaxBuildHeight() - 1 - halfY);
        // The moving box is centred on the anchor in X and Z. The returned offset is target minus
        // current centre, so every family member shifts by the same vector.
        return new Vector3d((ground[0].x + ground[1].x) / 2.0, y, (ground[0].z + ground[1].z) / 2.0).sub(center);
    }

    /**
     * On the first save of the job's level after the action ran, marks the
     * job saved and re-checks the stranding.
     */
    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        Job job = this.job;
        // Only the first save of this job's level after the action ran counts. Saves of other
        // dimensions, and saves taken while still loading, are ignored.
        if (job == null || job.done == null || job.saved || event.getLevel() != job.level) {
            return;
        }
        // Once saved is set, the loader's hold condition becomes false, which lets it release the
        // chunks and call released.
        job.saved = true;
        SubLevelContainerListener.recheckStranded(job.level);
        if (stillApart(job)) {
            say(job.actor, job.startId, "Saved, but the builds are still apart. Holding the area a little longer...", false);
        }
    }

    /** True while any part of the rescued group is still flagged stranded. */
    private boolean stillApart(Job job) {
        Map<UUID, SubLevelEntry.Stranded> stranded = SubLevelScanCache.getOrCreate(job.level).stranded();
        return job.group.stream().anyMatch(stranded::containsKey);
    }

    /** Load released the chunks: finish the job and report the outcome. */
    private void released(Job job) {
        if (this.job != job) {
            return;
        }
        // The slot is cleared first so a new restore can start even when the reporting below
        // throws. A job that never got done (it failed) was already reported by fail.
        this.job = null;
        if (job.done == null) {
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(job.level);
        Map<UUID, SubLevelEntry.Stranded> stranded = SubLevelScanCache.getOrCreate(job.level).stranded();
        // Counts group members, other than the runaway, that are live and no longer flagged
        // stranded. A missing container counts as none back.
        long back = job.group.stream().filter(id -> !id.equals(job.runawayId)
                && container != null && container.getSubLevel(id) != null && !stranded.containsKey(id)).count();
        boolean apart = stillApart(job);
        String result = (job.target != null ? "the broken piece was " + job.done : job.done) + "; "
                + back + " of " + (job.group.size() - (job.runawayId != null ? 1 : 0)) + " builds back"
                + (apart ? ", but the group is still apart" : "");
        String who = job.actor.getTextName();
        if (job.target != null) {
            ActionLog.record(job.actor.getServer(), who, "rescue", job.target, result);
        } else {
            // No broken piece: log against the clicked build's last known spot.
            ActionLog.record(job.actor.getServer(), who, "rescue", job.startId.toString().substring(0, 8),
                    ActionLog.where(job.level, SubLevelLocationData.getOrCreate(job.level).get(job.startId)
                            .map(SubLevelLocationData.Location::pos).orElse(BlockPos.ZERO)), result);
        }
        // Tell each affected owner once.
        SubLevelCreatorData owners = SubLevelCreatorData.getOrCreate(job.level);
        Set<SubLevelOwner> told = new HashSet<>();
        for (UUID id : job.group) {
            SubLevelOwner owner = OwnerNotices.recipient(owners.getOwner(id));
            // told deduplicates owners, so someone who owns several members gets one notice.
            // Members with no recipient are skipped.
            if (owner == null || !told.add(owner)) {
                continue;
            }
            OwnerNotices.notify(job.actor.getServer(), owner, who, "Builds of yours that couldn't load (saved far away) were rescued by "
                    + who + (job.target != null ? ": " + job.target.label() + " " + job.done : "") + ".");
        }
        say(job.actor, job.startId, apart
                ? "Restored, but the builds are still apart (" + result + "). See the log."
                : "Restored " + back + (back == 1 ? " build" : " builds") + " (" + result + ").", true);
        // Refresh the actor's sub-level list.
        ServerPlayer actor = job.actor.getPlayer();
        if (actor != null && !actor.isRemoved()) {
            SubLevelListBuilder.buildAndSend(actor, job.level.dimension().location());
        }
    }

    private void fail(Job job, String reason) {
        // The slot is cleared only when this is still the current job. A stale failure must not
        // cancel a newer restore.
        if (this.job == job) {
            this.job = null;
        }
        String who = job.actor.getTextName();
        if (job.target != null) {
            ActionLog.record(job.actor.getServer(), who, "rescue", job.target, "failed: " + reason);
        } else {
            ActionLog.record(job.actor.getServer(), who, "rescue", job.startId.toString().substring(0, 8), "", "failed: " + reason);
        }
        say(job.actor, job.startId, "Restore failed: " + reason, true);
    }

    /**
     * Reports rescue progress to the actor: a progress payload keyed by the
     * clicked sub-level for clients with the channel, chat for end states and
     * for clients without it.
     */
    private static void say(CommandSourceStack actor, UUID target, String text, boolean end) {
        ServerPlayer player = actor.getPlayer();
        boolean popup = player != null && PayloadHandling.hasChannel(player, RescuePayloads.Progress.TYPE);
        if (popup) {
            PayloadHandling.send(player, new RescuePayloads.Progress(target, text, end));
        }
        // Players with the progress channel get only the payload for intermediate steps. End
        // states also go to chat, and sources without the channel (console, vanilla clients)
        // always get chat.
        if (!popup || end) {
            actor.sendSystemMessage(Component.literal("Restore: " + text));
        }
    }

    private static long volume(SubLevel sub) {
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        // The bounds are inclusive, hence the +1 on each side. The math is done in long so large
        // plots don't overflow int.
        return (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
    }

    private static double chunkDistance(SubLevel a, SubLevel b) {
        return chunkDistance(new ChunkPos(SubLevelLocationData.posOf(a)), new ChunkPos(SubLevelLocationData.posOf(b)));
    }

    private static double chunkDistance(ChunkPos a, ChunkPos b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Dropping the job at shutdown makes late loader callbacks fail the this.job identity
        // check and do nothing.
        job = null;
    }
}
