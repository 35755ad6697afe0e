package com.alsalor.sablecleanup.unloaded;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Loads Sable sub-levels that are currently unloaded, so an action can run on the live object. The chunks Sable
 * needs are held with a region ticket until the sub-level is back and the action is done with them.
 */
public final class UnloadedSubLevelLoader {

    public static final UnloadedSubLevelLoader INSTANCE = new UnloadedSubLevelLoader();

    /**
     * Twenty game ticks make a second, so 100 ticks is about five seconds; each held chunk adds
     * two more ticks of wait on top of this.
     */
    private static final int MAX_WAIT_TICKS = 100;   // ~5s
    /**
     * How long the chunks stay held after the action while the loaded group is still split far apart, before they
     * are released anyway (10 minutes).
     */
    private static final int SPLIT_HOLD_TICKS = 20 * 60 * 10;
    /** Region ticket that keeps the held chunks loaded while a request needs them. */
    private static final TicketType<ChunkPos> TICKET = TicketType.create(
            "sablecleanup_loader", Comparator.comparingLong(ChunkPos::toLong));
    /** Radius of the region ticket placed on each held chunk. */
    private static final int TICKET_DISTANCE = 2;

    /** The chunks WE are holding, so one of our releases can't yank a chunk another Loader request is still using. */
    private final Set<HeldChunk> heldByUs = new HashSet<>();

    /**
     * A record, so equality is by level and chunk; that lets the same chunk in two levels be
     * tracked apart and lets a duplicate add be detected.
     */
    private record HeldChunk(ServerLevel level, ChunkPos chunk) {
    }

    /**
     * Requests still waiting for their sub-level or still holding chunks; only the server tick and
     * the stopping event change it, and a request leaves only once its chunks are released or it
     * times out.
     */
    private final List<Pending> pending = new ArrayList<>();

    /** The chunks to hold for an unloaded sub-level, and the sub-levels saved together with it. */
    record Plan(Set<ChunkPos> chunks, List<UUID> group) {
    }

    private UnloadedSubLevelLoader() {
    }

    /** Like {@link #resolve(ServerLevel, SubLevelContainer, UUID, int, Consumer, Consumer)} with no post-hold. */
    public void resolve(ServerLevel level, SubLevelContainer container, UUID subLevelId,
                        Consumer<SubLevel> onLoaded, Consumer<String> onFailure) {
        resolve(level, container, subLevelId, 0, onLoaded, onFailure);
    }

    /**
     * Resolve a sub-level by id to its live object. {@code postHoldTicks} keeps the chunks ticketed for that many
     * game ticks AFTER {@code onLoaded} runs, so the action still has the chunks loaded to work in.
     */
    public void resolve(ServerLevel level, SubLevelContainer container, UUID subLevelId, int postHoldTicks,
                        Consumer<SubLevel> onLoaded, Consumer<String> onFailure) {
        // 1. Already live: hand it over immediately.
        SubLevel live = container.getSubLevel(subLevelId);
        // A live sub-level needs no chunks held, so no request is queued and onReleased-style
        // cleanup never applies here.
        if (live != null) {
            onLoaded.accept(live);
            return;
        }
        load(level, container, subLevelId, postHoldTicks, false, null, onLoaded, onFailure, null);
    }

    /**
     * Load an unloaded sub-level AND every sub-level Sable saved it with, so the whole group can be operated on.
     * Returns the number of chunks being held, or {@code -1} if the request couldn't start.
     *
     * {@code holdWhile}, checked every tick once the action has run, keeps the chunks held while it returns true;
     * {@code onReleased} runs once the chunks are actually released.
     */
    public int loadGroup(ServerLevel level, SubLevelContainer container, UUID subLevelId, BooleanSupplier holdWhile,
                         Consumer<SubLevel> onLoaded, Consumer<String> onFailure, Runnable onReleased) {
        return load(level, container, subLevelId, 0, true, holdWhile, onLoaded, onFailure, onReleased);
    }

    private int load(ServerLevel level, SubLevelContainer container, UUID subLevelId, int postHoldTicks,
                     boolean wholeGroup, BooleanSupplier holdWhile,
                     Consumer<SubLevel> onLoaded, Consumer<String> onFailure, Runnable onReleased) {
        // 2. Unloaded: only a sub-level we have seen in this dimension can be found again.
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        // Without a sighting there are no fallback chunks to load, so the request is refused
        // before anything is ticketed.
        if (locations.get(subLevelId).isEmpty()) {
            onFailure.accept("it isn't a known sub-level in this dimension.");
            return -1;
        }

        // 3. Work out which chunks Sable needs loaded to restore it and the group saved with it.
        int cap = SableLimits.MAX_LOADER_CHUNKS.get();
        long lookupStart = Perf.start();
        // The plan may already exceed the cap by a little, since the footprint is added a whole
        // box at a time; the check below catches that.
        Plan plan = plan(container, subLevelId, locations, cap);
        Perf.log("load: find the chunks Sable needs", lookupStart,
                subLevelId + ", " + plan.chunks().size() + " chunks, " + plan.group().size() + " sub-levels");


        // 4. Refuse a request that needs more chunks than the configured cap.
        if (plan.chunks().size() > cap) {
            // The group size includes the sub-level itself, hence the minus one when naming the
            // others saved with it.
            onFailure.accept("it and the " + (plan.group().size() - 1) + " build(s) saved with it need more than "
                    + cap + " chunks loaded at once (maxLoaderChunks in sablecleanup-limits.toml)."
                    + " Teleport to its coordinates instead.");
            return -1;
        }

        // 5. Ticket every chunk we aren't already holding, then wait for the sub-level to come back.
        List<ChunkPos> chunks = List.copyOf(plan.chunks());
        // A chunk already ticketed by another request is not ticketed twice; Set.add returning
        // false is what skips it, so one removal later is enough to undo one add.
        for (ChunkPos chunk : chunks) {
            if (heldByUs.add(new HeldChunk(level, chunk))) {
                level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_DISTANCE, chunk);
            }
        }
        Pending request = new Pending(level, subLevelId, chunks, plan.group(),
                MAX_WAIT_TICKS + 2 * chunks.size(), postHoldTicks, onLoaded, onFailure);
        request.wholeGroup = wholeGroup;
        request.holdWhile = holdWhile;
        request.onReleased = onReleased;
        pending.add(request);
        return chunks.size();
    }

    /**
     * What it takes to bring this unloaded sub-level back: the storage chunk Sable filed it under and the column
     * footprint of it and of every member of its group, up to {@code cap} chunks. When Sable's storage can't be read,
     * falls back to the chunks it was last seen in.
     */
    static Plan plan(SubLevelContainer container, UUID id, SubLevelLocationData locations, int cap) {
        Set<ChunkPos> out = new LinkedHashSet<>();
        try {
            // The cast throws ClassCastException for a container that isn't a server one, which
            // lands in the fallback below.
            SubLevelHoldingChunkMap map = ((ServerSubLevelContainer) container).getHoldingChunkMap();
            HoldingSubLevel held = map.getHoldingSubLevel(id);
            // Disk is read only when Sable doesn't already hold the data in memory.
            StoredSubLevelReader.Found stored = held == null
                    ? StoredSubLevelReader.locate((ServerSubLevelContainer) container, id, locations) : null;
            SubLevelData data = held != null ? held.data() : stored != null ? stored.data() : null;
            Perf.note("load: Sable data for " + id + " from "
                    + (held != null ? "memory" : stored != null ? "disk, filed under " + stored.chunk()
                    : "nowhere, falling back to sightings"));
            if (data != null) {
                // An empty dependency list means the sub-level stands alone, so the group is just
                // its own id.
                List<UUID> group = data.dependencies().isEmpty() ? List.of(id) : List.copyOf(data.dependencies());
                // Everything saved in the same storage chunk, read once.
                Map<UUID, SubLevelData> savedTogether = stored != null
                        ? StoredSubLevelReader.readAll(map.getStorage(), stored.chunk()) : Map.of();
                if (stored != null) {
                    out.add(stored.chunk()); // the chunk Sable filed it under
                }
                // The sub-level's own footprint is added even when the budget already ran out;
                // only the loop over members stops early.
                addFootprint(out, data.bounds(), cap);
                // The footprint of every group member whose data we have.
                for (UUID member : group) {
                    HoldingSubLevel heldMember = map.getHoldingSubLevel(member);
                    // Members stored in other storage chunks are in neither map and are skipped,
                    // so their footprint isn't loaded.
                    SubLevelData memberData = heldMember != null ? heldMember.data() : savedTogether.get(member);
                    if (memberData != null && !addFootprint(out, memberData.bounds(), cap)) {
                        break; // out of budget
                    }
                }
                return new Plan(out, group);
            }
        } catch (RuntimeException | LinkageError e) {
            // Sable's storage internals may differ between versions; fall back to our own sightings.
            SableCleanupTools.LOGGER.warn("[sablecleanup] couldn't read Sable's storage for sub-level {}; using its last sighting", id, e);
        }
        // Fallback: the chunks we've seen it and its family in.
        out.addAll(locations.familyChunks(id));
        // Only the sub-level itself is in the fallback group, so a whole-group load then waits for
        // it alone.
        return new Plan(out, List.of(id));
    }

    /// Widens [out] with the column footprint under [bounds], and says whether the budget survived it.
    private static boolean addFootprint(Set<ChunkPos> out, BoundingBox3dc bounds, int cap) {
        // One block of margin on each side, then >> 4 turns a block coordinate into a chunk
        // coordinate; for example minX 31.5 gives floor(30.5) = 30, which is chunk 1, and maxX
        // 32.2 gives 33, which is also chunk 1.
        return StrandedDetector.addColumns(out,
                new ChunkPos(Mth.floor(bounds.minX() - 1.0) >> 4, Mth.floor(bounds.minZ() - 1.0) >> 4),
                new ChunkPos(Mth.floor(bounds.maxX() + 1.0) >> 4, Mth.floor(bounds.maxZ() + 1.0) >> 4),
                cap);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (pending.isEmpty()) return;
        Iterator<Pending> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Pending request = iterator.next();

            // From here on onLoaded can't run again; the request only waits to release its chunks.
            if (request.callbackFired) {
                // The callback already ran: count down the post-hold, then release once nothing holds the chunks.
                if (--request.postHoldTicksRemaining <= 0 && !request.holding() && release(request)) {
                    iterator.remove();
                    request.released();
                }
                continue;
            }

            SubLevelContainer container = SubLevelContainer.getContainer(request.level);
            SubLevel subLevel = container != null ? container.getSubLevel(request.subLevelId) : null;
            // A plain resolve only needs the one sub-level; a group load waits until every member
            // is live too.
            if (subLevel != null && (!request.wholeGroup
                    || request.group.stream().allMatch(id -> container.getSubLevel(id) != null))) {
                // Everything needed is back: run the action, then release unless a hold is still wanted.
                request.callbackFired = true;
                Perf.log("load: sub-level back", request.startNs,
                        request.ticksWaited + " ticks, " + request.chunks.size() + " chunks");
                long actionStart = Perf.start();
                request.onLoaded.accept(subLevel);
                Perf.log("load: action on the loaded sub-level", actionStart, null);
                // With no post-hold the release is tried in the same tick as the action, so a
                // short action frees its chunks at once.
                if (request.postHoldTicksRemaining <= 0 && !request.holding() && release(request)) {
                    iterator.remove();
                    request.released();
                }
                continue;
            }

            request.ticksWaited++;
            // A timed-out group load keeps its request so the chunks go out through release(),
            // which may still hold them for a split group.
            if (--request.waitTicksRemaining <= 0 && request.wholeGroup) {
                // The group didn't all come back in time: report it and let the post-hold path release the chunks.
                Perf.log("load: group TIMED OUT", request.startNs,
                        request.ticksWaited + " ticks, " + request.chunks.size() + " chunks");
                request.callbackFired = true;  // blocks any later onLoaded; chunks release via the post-hold path
                request.holdWhile = null;      // nothing acted - don't hold for a callback that won't come
                request.onFailure.accept("not all of the " + request.group.size() + " builds saved with it loaded"
                        + " in time (" + request.chunks.size() + " chunk(s) loaded).");
                continue;
            }
            // Only a single-sub-level load gets here; it is dropped outright with no onReleased
            // call.
            if (request.waitTicksRemaining <= 0) {
                Perf.log("load: TIMED OUT", request.startNs,
                        request.ticksWaited + " ticks, " + request.chunks.size() + " chunks");
                releaseChunks(request);
                iterator.remove();
                request.onFailure.accept("it didn't load in time (" + request.chunks.size()
                        + " chunk(s) loaded). `/sable storage find_all_sub_levels` shows where Sable has it.");
            }
        }
    }

    /**
     * Release [request]'s chunks unless its group is still split far apart, in which case they are held for at most
     * SPLIT_HOLD_TICKS. Returns whether the chunks were actually released.
     */
    private boolean release(Pending request) {
        // splitHoldTicks is -1 before any split is seen, counts down while the group stays split,
        // and at 0 release goes ahead even if still split.
        if (request.splitHoldTicks != 0 && groupSplit(request)) {
            if (request.splitHoldTicks < 0) {
                request.splitHoldTicks = SPLIT_HOLD_TICKS;
                SableCleanupTools.LOGGER.warn("[sablecleanup] Holding {} chunk(s) for sub-level {}: its group of {} is split far apart, and releasing now would make Sable save it all out at the far end again. Holding until it's back together, at most {} minutes.",
                        request.chunks.size(), request.subLevelId, request.group.size(), SPLIT_HOLD_TICKS / 20 / 60);
            }
            request.splitHoldTicks--;
            return false;
        }
        // Only reached at 0 after a full split hold; a group that rejoined earlier leaves the
        // count above 0 and releases quietly.
        if (request.splitHoldTicks == 0) {
            // Held as long as allowed and the group is still split: release anyway, and say so.
            SableCleanupTools.LOGGER.warn("[sablecleanup] Released the chunks held for sub-level {}: its group is still split, so Sable may save it far away again (it's listed as Stranded after the next restart).",
                    request.subLevelId);
        }
        releaseChunks(request);
        return true;
    }

    /**
     * Whether a live member of [request]'s group is still in the held chunks while the live members are spread past
     * the stranded distance.
     */
    private boolean groupSplit(Pending request) {
        SubLevelContainer container = SubLevelContainer.getContainer(request.level);
        // A lone sub-level can't be split, and an unavailable container means nothing to check.
        if (container == null || request.group.size() < 2) {
            return false;
        }
        List<ChunkPos> members = new ArrayList<>();
        for (UUID id : request.group) {
            SubLevel member = container.getSubLevel(id);
            if (member != null) {
                members.add(new ChunkPos(SubLevelLocationData.posOf(member)));
            }
        }
        // A group that has fully left the held chunks doesn't need them kept, however spread it
        // is.
        boolean touchesHeldArea = members.stream().anyMatch(request.chunks::contains);
        return touchesHeldArea && StrandedDetector.spread(members, SableLimits.STRANDED_DISTANCE_CHUNKS.get());
    }

    /** Let go of [request]'s chunks - but never a chunk another held request is still standing in. */
    private void releaseChunks(Pending request) {
        for (ChunkPos chunk : request.chunks) {
            // The request being released is still in pending at this point, so it must be excluded
            // by identity or it would always count as needing its own chunks.
            boolean neededByOther = pending.stream().anyMatch(other ->
                    other != request && other.level == request.level && other.chunks.contains(chunk));
            if (!neededByOther && heldByUs.remove(new HeldChunk(request.level, chunk))) {
                request.level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_DISTANCE, chunk);
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Tickets aren't removed here and no callback runs; the state is just emptied with the
        // server.
        pending.clear();
        heldByUs.clear();
    }

    private static final class Pending {
        private final ServerLevel level;
        private final UUID subLevelId;
        private final List<ChunkPos> chunks;
        private final List<UUID> group;
        private final Consumer<SubLevel> onLoaded;
        private final Consumer<String> onFailure;
        private int waitTicksRemaining;
        private int postHoldTicksRemaining;
        /** -1 until first needed, then a countdown before we stop waiting out a split group. */
        private int splitHoldTicks = -1;
        private boolean callbackFired;
        private final long startNs = Perf.start();
        private int ticksWaited;
        /** Whether every member of the group must be loaded, not just this sub-level. */
        private boolean wholeGroup;
        /** Keeps the chunks held after the action while it returns true. */
        private BooleanSupplier holdWhile;
        /** Runs once the chunks are actually released. */
        private Runnable onReleased;

        private boolean holding() {
            return holdWhile != null && holdWhile.getAsBoolean();
        }

        private void released() {
            if (onReleased != null) {
                onReleased.run();
            }
        }

        private Pending(ServerLevel level, UUID subLevelId, List<ChunkPos> chunks, List<UUID> group, int waitTicks,
                        int postHoldTicks, Consumer<SubLevel> onLoaded, Consumer<String> onFailure) {
            this.level = level;
            this.subLevelId = subLevelId;
            this.chunks = chunks;
            this.group = group;
            this.waitTicksRemaining = waitTicks;
            this.postHoldTicksRemaining = postHoldTicks;
            this.onLoaded = onLoaded;
            this.onFailure = onFailure;
        }
    }
}
