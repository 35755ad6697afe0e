/*
 * Keeps per-level sub-level records in step with what actually exists and enforces moderation on
 * block breaks. On each server level load it fetches the level's stores, records every loaded
 * sub-level, and scans the disk for unloaded ones. After a successful scan it reports stranded
 * sub-levels and drops records for ids that are neither loaded nor on disk. It then attaches an
 * observer that updates the same captured stores as sub-levels are added or removed.
 * recheckStranded repeats the scan and stranded report later, without recording lifetimes or
 * forgetting anything.
 */
package com.alsalor.sablecleanup;

import com.alsalor.sablecleanup.actions.SubLevelBackups;
import com.alsalor.sablecleanup.actions.SubLevelLockData;
import com.alsalor.sablecleanup.actions.SubLevelModerationFlags;
import com.alsalor.sablecleanup.compat.RagdollCompat;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.diagram.DiagramExtractor;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.lifetime.SubLevelMovementData;
import com.alsalor.sablecleanup.network.SubLevelEntry;
import com.alsalor.sablecleanup.unloaded.StrandedDetector;
import com.alsalor.sablecleanup.unloaded.SubLevelScanCache;
import com.alsalor.sablecleanup.unloaded.UnloadedSubLevelScanner;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3dc;

/**
 * Instance methods are event-bus handlers; the two static methods are shared by the load path and
 * by later rechecks.
 */
public final class SubLevelContainerListener {

    /**
     * Cancels block breaking inside a booted sub-level and tells the player why.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Client-side levels are ignored; moderation flags are kept per ServerLevel.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        SubLevel sub = Sable.HELPER.getContaining(serverLevel, event.getPos());
        // Null means the position isn't inside any sub-level, so the break goes ahead normally.
        if (sub == null) return;
        if (SubLevelModerationFlags.getOrCreate(serverLevel).isBooted(sub.getUniqueId())) {
            event.setCanceled(true);
            // A breaker that isn't a ServerPlayer gets no message, but the break is still
            // cancelled.
            if (event.getPlayer() instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal(
                        "Can't break blocks here: this sub-level is booted (locked for moderation). Un-boot it first."));
            }
        }
    }

    /**
     * Remembers where each player last right-clicked, see {@link SubLevelCreatorData.Click}.
     */
    @SubscribeEvent
    public void onPlayerRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players are recorded; client copies of the event are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The block's centre, e.g. pos (10, 64, -3) gives (10.5, 64.5, -2.5).
        Vec3 center = Vec3.atCenterOf(event.getPos());
        SubLevel sub = Sable.HELPER.getContaining(player.serverLevel(), event.getPos());
        // stored in world space, so a click on a sub-level maps to where it sits in the world
        Vec3 world = sub != null ? sub.logicalPose().transformPosition(center) : center;
        // The time stored is game time in ticks, not wall-clock time.
        SubLevelCreatorData.recordClick(player.getUUID(), new SubLevelCreatorData.Click(
                player.getUUID(), player.getName().getString(), player.level().getGameTime(), world));
    }

    /** A fresh session has no business with the clicks of an old one. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SubLevelCreatorData.forgetClicks(event.getEntity().getUUID());
    }

    /**
     * Reconciles stored records with the sub-levels that exist, then attaches an observer so later
     * changes stay in sync.
     */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // Backups are pruned once per server start, on the overworld's load.
        if (serverLevel.dimension() == Level.OVERWORLD) {
            SubLevelBackups.prune(serverLevel.getServer());
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(serverLevel);
        // Levels without a Sable container have nothing to track and get no observer either.
        if (container == null) return;

        // All six stores are fetched once and captured by the forget lambda and the observer, so
        // every later update goes to this level's instances.
        SubLevelLifetimeData lifetime = SubLevelLifetimeData.getOrCreate(serverLevel);
        SubLevelLockData locks = SubLevelLockData.getOrCreate(serverLevel);
        SubLevelModerationFlags moderationFlags = SubLevelModerationFlags.getOrCreate(serverLevel);
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(serverLevel);
        SubLevelCreatorData creators = SubLevelCreatorData.getOrCreate(serverLevel);
        SubLevelMovementData movement = SubLevelMovementData.getOrCreate(serverLevel);

        // Drops every record kept for one sub-level.
        Consumer<UUID> forget = id -> {
            locks.removeLock(id);
            moderationFlags.clearFlags(id);
            locations.forget(id);
            // The diagram view is cleared through a static call, not through a per-level store.
            DiagramExtractor.forgetStoredView(id);
            lifetime.forget(id);
            creators.forget(id);
            movement.forget(id);
        };

        // Ids that actually exist, loaded or saved on disk.
        Set<UUID> alive = new HashSet<>();

        // Locks are reapplied to every loaded sub-level, ragdolls included, but ragdolls get no
        // creation time or location record.
        for (SubLevel subLevel : container.getAllSubLevels()) {
            alive.add(subLevel.getUniqueId());
            locks.applyLockIfNeeded(subLevel);
            if (RagdollCompat.isRagdoll(subLevel)) continue;
            lifetime.getOrRecordCreatedAt(subLevel.getUniqueId());
            locations.recordSeen(subLevel.getUniqueId(), SubLevelLocationData.posOf(subLevel), subLevel.getName());
        }

        // Sub-levels saved on disk but not loaded; null when the scan failed.
        SubLevelScanCache scanCache = SubLevelScanCache.getOrCreate(serverLevel);
        List<UnloadedSubLevelScanner.Found> unloaded = UnloadedSubLevelScanner.scan(container, scanCache);
        // When the scan fails, neither the stranded report nor record pruning happens.
        if (unloaded != null) {
            for (var found : unloaded) {
                locations.recordIfUnknown(found.id(), found.pos(), found.label());
                locations.recordFiledUnder(found.id(), found.holding());
                lifetime.getOrRecordCreatedAt(found.id());
                // Adding on-disk ids to alive keeps them out of the pruning below.
                alive.add(found.id());
            }
            reportStranded(serverLevel, scanCache, unloaded);
            // Forget records of sub-levels that are neither loaded nor on disk. Only done after a
            // successful scan, so a failed read never wipes anything.
            Set<UUID> forgotten = new HashSet<>(locations.getAllKnownIds());
            // The union spans all six stores, so an id known to only one store is still found.
            forgotten.addAll(lifetime.getAllKnownIds());
            forgotten.addAll(movement.getAllKnownIds());
            forgotten.addAll(creators.getAllKnownIds());
            forgotten.addAll(moderationFlags.getAllKnownIds());
            forgotten.addAll(locks.getAllKnownIds());
            // E.g. if the stores know ids A, B and C, A is loaded and B is on disk, only C is
            // forgotten.
            forgotten.removeAll(alive);
            // forget clears the id from every store, including stores that never knew it.
            forgotten.forEach(forget);
            if (!forgotten.isEmpty()) {
                SableCleanupTools.LOGGER.info("Forgot {} sub-level(s) that no longer exist", forgotten.size());
            }
        }

        // Called for each later addition or removal in this container; it reuses the stores
        // captured above.
        container.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelAdded(SubLevel subLevel) {
                UUID id = subLevel.getUniqueId();
                // A stored diagram view is dropped whenever a sub-level appears, including on
                // reload.
                DiagramExtractor.forgetStoredView(id);
                locks.applyLockIfNeeded(subLevel);
                // Ragdolls only get a transient lifetime entry, with no location or creator
                // credit.
                if (RagdollCompat.isRagdoll(subLevel)) {
                    lifetime.getOrRecordTransient(id);
                    return;
                }
                // No creation time recorded yet means this is the sub-level's first appearance;
                // checked before recording so only that first sighting credits a creator.
                boolean freshlyCreated = lifetime.getCreatedAt(id).isEmpty();
                lifetime.getOrRecordCreatedAt(id);
                locations.recordSeen(id, SubLevelLocationData.posOf(subLevel), subLevel.getName());
                if (freshlyCreated) {
                    Vector3dc pos = subLevel.logicalPose().position();
                    AABB box = null;
                    BoundingBox3dc b = subLevel.boundingBox();
                    // Only a well-formed, non-degenerate bounding box is passed on.
                    if (b != null && b.maxX() >= b.minX() && b.maxY() >= b.minY() && b.maxZ() >= b.minZ()
                            && (b.maxX() > b.minX() || b.maxY() > b.minY() || b.maxZ() > b.minZ())) {
                        // A box that is flat on one or two axes, like min (0,0,0) max (2,1,0),
                        // still passes; a single point or an inverted box leaves box null.
                        box = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
                    }
                    // The logical pose position is passed as a Vec3; box may be null.
                    SubLevelCreatorData.credit(serverLevel, id, new Vec3(pos.x(), pos.y(), pos.z()), box);
                }
            }

            @Override
            public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                // Only REMOVED counts as deletion; every other reason keeps all records.
                if (reason == SubLevelRemovalReason.REMOVED) {
                    // Deletion drops every record, whether or not the sub-level is a ragdoll.
                    forget.accept(subLevel.getUniqueId());
                } else if (!RagdollCompat.isRagdoll(subLevel)) {
                    // Unloaded, not deleted: just update its last known position.
                    locations.recordSeen(subLevel.getUniqueId(), SubLevelLocationData.posOf(subLevel), subLevel.getName());
                }
            }
        });
    }

    /**
     * Rescans a level's unloaded sub-levels and reports any stranded ones.
     */
    public static void recheckStranded(ServerLevel level) {
        // Unlike the load path, this records no lifetimes and forgets no ids.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        var cache = SubLevelScanCache.getOrCreate(level);
        var unloaded = UnloadedSubLevelScanner.scan(container, cache);
        if (unloaded == null) return; // scan failed
        var locations = SubLevelLocationData.getOrCreate(level);
        for (var f : unloaded) {
            locations.recordIfUnknown(f.id(), f.pos(), f.label());
            locations.recordFiledUnder(f.id(), f.holding());
        }
        reportStranded(level, cache, unloaded);
    }

    /**
     * Runs the stranded detector over a finished scan, stores the verdicts, and logs the count.
     */
    private static void reportStranded(ServerLevel level,
                                       SubLevelScanCache cache,
                                       List<UnloadedSubLevelScanner.Found> found) {
        try {
            // Verdicts depend on the two configured limits and on whether positions lie within
            // this level's build height and world border.
            Map<UUID, SubLevelEntry.Stranded> stranded =
                    StrandedDetector.detect(found,
                            SableLimits.STRANDED_DISTANCE_CHUNKS.get(),
                            SableLimits.MAX_LOADER_CHUNKS.get(),
                            pos -> !level.isOutsideBuildHeight(pos),
                            pos -> level.getWorldBorder().isWithinBounds(pos));
            // Every verdict is stored, even ones without the STRANDED flag; only the count logged
            // below is filtered.
            cache.setStranded(stranded);
            // Only verdicts carrying the STRANDED flag are counted.
            long broken = stranded.values().stream()
                    .filter(s -> s.has(SubLevelEntry.Stranded.STRANDED))
                    .count();
            if (broken > 0) {
                // Runaway ids are gathered from all verdicts, not only the stranded ones, and the
                // set removes duplicates.
                Set<UUID> runaways = new HashSet<>();
                stranded.values().forEach(s -> {
                    if (s.runawayId() != null) runaways.add(s.runawayId());
                });
                SableCleanupTools.LOGGER.warn(
                        "{} sub-level(s) in {} are stranded: Sable saved them far from where they sit, "
                                + "with a member that ran off ({}), and won't load them in normal play. "
                                + "They're marked in the /sablecleanup list.",
                        broken, level.dimension().location(),
                        runaways.isEmpty() ? "none found" : runaways);
            }
        } catch (RuntimeException e) {
            // Detection is advisory; a failure here is logged and otherwise ignored.
            SableCleanupTools.LOGGER.warn("Stranded sub-level check failed", e);
        }
    }
}
