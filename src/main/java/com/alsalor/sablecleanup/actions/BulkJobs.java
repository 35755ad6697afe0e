/*
 * Queues bulk actions and advances them from the server tick. Each tick, all jobs share one budget
 * of four starts, taken in list order, and no job has more than four resolves pending at once.
 * Resolve callbacks lower the in-flight count and tally each item as succeeded or skipped. A job
 * finishes when its queue is empty and nothing is in flight; it then reports its counts, refreshes
 * a player actor's list, and notifies each affected creator once. A player's job is dropped when
 * that player is no longer online, and callbacks that arrive afterwards are ignored.
 */
package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelLoader;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs one action over many sub-levels, a few per tick, showing progress on the actor's
 * action bar.
 */
public final class BulkJobs {

    /**
     * The single shared instance; its list holds every running job.
     */
    public static final BulkJobs INSTANCE = new BulkJobs();

    /**
     * The budget is shared across all jobs in one tick, so earlier jobs in the list can use it up
     * before later ones start anything.
     */
    private static final int PER_TICK = 4;
    // Most loads one job may have in flight at once.
    private static final int MAX_LOADING = 4;

    private static final class Job {
        final CommandSourceStack actor;
        final UUID playerId; // null for the console; the job is cancelled if this player leaves
        /** Passed through to each item's action. */
        final boolean force;
        final ServerLevel level;
        final SubLevelContainer container;
        final ResourceLocation levelId; // for sending the refreshed list at the end

        final SubLevelAction action;
        final Deque<UUID> todo;
        /**
         * Counted after duplicates are removed, so it matches the queue's starting size.
         */
        final int total;
        // each affected creator's count, for one notice apiece at the end
        final Map<SubLevelOwner, Integer> ownersAffected = new HashMap<>();
        /**
         * Resolves that have been started but whose callback hasn't run yet.
         */
        int inFlight;
        int succeeded;
        int skipped;
        /**
         * Set when the job is dropped, so callbacks that arrive later change nothing.
         */
        boolean cancelled;

        Job(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
                SubLevelAction action, List<UUID> ids, boolean force) {
            this.actor = actor;
            // A console source has no player, so its job is never cancelled for leaving.
            this.playerId = actor.getPlayer() != null ? actor.getPlayer().getUUID() : null;
            this.force = force;
            this.level = level;
            this.container = container;
            this.levelId = level.dimension().location();
            this.action = action;
            this.todo = new ArrayDeque<>(ids);
            this.total = ids.size();
        }

        /**
         * Both conditions are needed: an empty queue with loads still pending isn't finished.
         */
        boolean done() {
            return todo.isEmpty() && inFlight == 0;
        }
    }

    private final List<Job> jobs = new ArrayList<>();

    private BulkJobs() {}

    public void start(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
            SubLevelAction action, List<UUID> ids) {
        start(actor, level, container, action, ids, false);
    }

    public void start(CommandSourceStack actor, ServerLevel level, SubLevelContainer container,
            SubLevelAction action, List<UUID> ids, boolean force) {
        // Drop duplicate ids, keeping the order of first appearance.
        List<UUID> unique = List.copyOf(new LinkedHashSet<>(ids));
        // start doesn't consult running(), so one player can have several jobs at once.
        jobs.add(new Job(actor, level, container, action, unique, force));
        // With no ids the job is done on the next tick and reports 0 done, 0 skipped.
        progress(actor, Component.literal("Bulk " + SubLevelActionExecutor.actionName(action) + ": 0/" + unique.size()));
    }

    public boolean running(UUID playerId) {
        // Console jobs never match, since their playerId is null.
        return jobs.stream().anyMatch(j -> playerId.equals(j.playerId));
    }

    /**
     * Shows progress on the actor's action bar, if the actor is a player.
     */
    private static void progress(CommandSourceStack actor, Component text) {
        if (actor.getPlayer() != null) actor.getPlayer().displayClientMessage(text, true);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (jobs.isEmpty()) return;
        int budget = PER_TICK;
        Iterator<Job> it = jobs.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // The player left mid-job: cancel it; callbacks still in flight are ignored.
            if (job.playerId != null
                    && event.getServer().getPlayerList().getPlayer(job.playerId) == null) {
                job.cancelled = true;
                it.remove();
                continue;
            }
            CommandSourceStack actor = job.actor;
            // Stops at whichever comes first: budget spent, queue empty, or four in flight. E.g.
            // with six queued and three in flight, only one item starts this tick.
            while (budget > 0 && !job.todo.isEmpty() && job.inFlight < MAX_LOADING) {
                budget--;
                startOne(actor, job, job.todo.poll());
            }
            if (job.done()) {
                it.remove();
                // An empty message clears the progress text from the action bar.
                progress(actor, Component.literal(""));
                actor.sendSystemMessage(Component.literal("Bulk " + SubLevelActionExecutor.actionName(job.action)
                        + ": " + job.succeeded + " done, " + job.skipped + " skipped."));
                // Send the actor a refreshed list
                if (actor.getPlayer() != null) {
                    SubLevelListBuilder.buildAndSend(actor.getPlayer(), job.levelId);
                }
                // One notice per affected creator.
                String name = actor.getTextName();
                // Each creator gets one notice carrying their total count from this job, under the
                // actor's text name.
                job.ownersAffected.forEach((owner, count) -> OwnerNotices.notify(
                        actor.getServer(), owner, name, count + " of your sub-levels: bulk "
                                + SubLevelActionExecutor.actionName(job.action) + " by " + name + "."));
            } else if (event.getServer().getTickCount() % 10 == 0) {
                // finished = neither queued nor in flight
                progress(actor, Component.literal("Bulk " + SubLevelActionExecutor.actionName(job.action)
                        + ": " + (job.total - job.todo.size() - job.inFlight) + "/" + job.total));
            }
        }
    }

    private void startOne(CommandSourceStack actor, Job job, UUID id) {
        // The counter is raised before resolve, so a callback that runs at once still has a
        // matching increment to undo.
        job.inFlight++;
        UnloadedSubLevelLoader.INSTANCE.resolve(job.level, job.container, id, SubLevelActionExecutor.holdTicks(job.action),
                subLevel -> {
                    if (job.cancelled) return; // job already removed
                    job.inFlight--;
                    // applyBulkItem's result decides success or skip, and it is also what fills
                    // ownersAffected.
                    if (SubLevelActionExecutor.applyBulkItem(actor, job.level, job.container, subLevel, job.action,
                            job.ownersAffected, job.force)) {
                        job.succeeded++;
                    } else {
                        job.skipped++;
                    }
                },
                reason -> {
                    if (job.cancelled) return;
                    job.inFlight--;
                    job.skipped++;
                    // A failed resolve yields no sub-level, so the owner is looked up by id; an
                    // unknown creator is logged as empty.
                    String owner = SubLevelCreatorData.getOrCreate(job.level)
                            .getCreator(id);
                    // No sub-level to build a Target from: logged by id prefix instead
                    ActionLog.record(actor.getServer(), actor.getTextName(),
                            SubLevelActionExecutor.actionName(job.action), id.toString().substring(0, 8), owner != null ? owner : "", "",
                            "bulk: skipped (" + reason + ")");
                });
    }
}
