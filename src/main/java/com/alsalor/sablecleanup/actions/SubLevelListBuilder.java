/*
 * Builds the sub-level list for one dimension and sends it to a player. The first pass walks the
 * live container, writing each non-ragdoll's position, label, group root and size into the stored
 * location data, and makes an entry marked loaded. The second pass makes entries marked unloaded
 * for ids that only the stored location data knows, taking position, size and group root from
 * those records and adding stranded info from the scan cache. buildAndSend resolves the server,
 * level and container, checks the client channel, then sends the list, rules and permissions in
 * that order.
 */
package com.alsalor.sablecleanup.actions;

import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.compat.RagdollCompat;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.lifetime.SubLevelMovementData;
import com.alsalor.sablecleanup.network.LevelIds;
import com.alsalor.sablecleanup.network.OpenSableListPayload;
import com.alsalor.sablecleanup.network.PayloadHandling;
import com.alsalor.sablecleanup.network.PermissionsPayload;
import com.alsalor.sablecleanup.network.RulesPayload;
import com.alsalor.sablecleanup.network.SubLevelEntry;
import com.alsalor.sablecleanup.permissions.SablePerm;
import com.alsalor.sablecleanup.unloaded.SubLevelScanCache;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Enumerates sub-levels of a dimension and packages them as {@link SubLevelEntry}s for the network. */
public final class SubLevelListBuilder {
    private SubLevelListBuilder() {
    }

    /**
     * An empty string, never null, stands for a sub-level with no recorded owner.
     */
    private static String ownerSource(SubLevelCreatorData creators, UUID id) {
        SubLevelOwner owner = creators.getOwner(id);
        return owner != null ? owner.source().label() : "";
    }

    public static List<SubLevelEntry> build(ServerLevel level, SubLevelContainer container) {
        long perfStart = Perf.start();
        SubLevelLifetimeData lifetimes = SubLevelLifetimeData.getOrCreate(level);
        SubLevelLockData locks = SubLevelLockData.getOrCreate(level);
        SubLevelMovementData movement = SubLevelMovementData.getOrCreate(level);
        SubLevelModerationFlags moderation = SubLevelModerationFlags.getOrCreate(level);
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        SubLevelCreatorData creators = SubLevelCreatorData.getOrCreate(level);
        List<SubLevelEntry> entries = new ArrayList<>();
        Set<UUID> loadedIds = new HashSet<>();
        // Computed once before the loop. Each loaded entry reads its group root from this map, and
        // non-ragdolls also have it written into the stored location data.
        Map<UUID, UUID> groupRoots = SubLevelGroups.computeRoots(container);
        for (SubLevel subLevel : container.getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            // The second pass checks these ids so that a loaded sub-level is not listed twice.
            loadedIds.add(id);
            BlockPos pos = SubLevelLocationData.posOf(subLevel);
            // An unnamed sub-level falls back to its ragdoll label. That is still null for a plain
            // sub-level, and the entry then shows the first 8 characters of its UUID.
            String label = subLevel.getName() != null ? subLevel.getName()
                    : SubLevelGroups.ragdollLabel(subLevel);
            boolean ragdoll = RagdollCompat.isRagdoll(subLevel);
            // Ragdolls are kept out of the stored location data.
            if (!ragdoll) {
                locations.recordSeen(id, pos, label);
                locations.recordGroupRoot(id, groupRoots.get(id));
            }
            BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
            // Bounds are inclusive on both ends, so minX 0 and maxX 4 give a width of 5.
            int sizeX = bounds.maxX() - bounds.minX() + 1;
            int sizeY = bounds.maxY() - bounds.minY() + 1;
            int sizeZ = bounds.maxZ() - bounds.minZ() + 1;
            // Anything that is not a ServerSubLevel reports a mass of 0.
            float mass = subLevel instanceof ServerSubLevel ssl ? (float) ssl.getMassTracker().getMass() : 0f;
            if (!ragdoll) locations.recordStats(id, sizeX, sizeY, sizeZ, mass);
            // Block count and type hash come from the stored location, if any.
            SubLevelLocationData.Location cached = locations.get(id).orElse(null);
            // Block count and type hash are not computed here. They are 0 when nothing is stored
            // for this id, which is always the case for a ragdoll that has never been recorded.
            int blockCount = cached != null ? cached.blockCount() : 0;
            long blockTypeHash = cached != null ? cached.blockTypeHash() : 0L;
            // Ragdolls get a transient creation time instead of a persistent one.
            entries.add(new SubLevelEntry(
                    id,
                    level.dimension().location(),
                    label != null ? label : id.toString().substring(0, 8),
                    ragdoll ? lifetimes.getOrRecordTransient(id) : lifetimes.getOrRecordCreatedAt(id),
                    locks.isLockRecorded(id),
                    new SubLevelEntry.ModerationInfo(
                            ragdoll ? System.currentTimeMillis()
                                    : movement.getOrUpdateLastMovedAt(id, subLevel.logicalPose()),
                            moderation.isBooted(id),
                            moderation.isIgnored(id),
                            true,
                            pos,
                            new SubLevelEntry.SizeInfo(sizeX, sizeY, sizeZ, mass, blockCount, blockTypeHash),
                            creators.getCreator(id),
                            moderation.isSafeguarded(id),
                            groupRoots.get(id),
                            ownerSource(creators, id),
                            null
                    )
            ));
        }
        // Stranded info is attached only to unloaded entries; loaded entries pass null in that
        // slot.
        Map<UUID, SubLevelEntry.Stranded> stranded = SubLevelScanCache.getOrCreate(level).stranded();
        // These ids are ones the stored location data knows about. Any id still loaded was already
        // handled by the first pass.
        for (UUID id : locations.getAllKnownIds()) {
            if (loadedIds.contains(id)) continue;
            var location = locations.get(id).orElse(null);
            if (location == null) continue;
            // A stored sizeX of 0 is read as "stats never recorded" and gives SizeInfo.UNKNOWN.
            // Recorded stats have a width of at least 1 for any bounds where max is at least min.
            SubLevelEntry.SizeInfo cachedStats = location.sizeX() != 0
                    ? new SubLevelEntry.SizeInfo(location.sizeX(), location.sizeY(), location.sizeZ(),
                    location.mass(), location.blockCount(), location.blockTypeHash())
                    : SubLevelEntry.SizeInfo.UNKNOWN;
            // There is no live pose here, so the last-moved time is only read, not updated. The
            // loaded flag is false and the position comes from storage.
            entries.add(new SubLevelEntry(
                    id,
                    level.dimension().location(),
                    location.label() != null ? location.label() : id.toString().substring(0, 8),
                    lifetimes.getOrRecordCreatedAt(id),
                    locks.isLockRecorded(id),
                    new SubLevelEntry.ModerationInfo(
                            movement.getLastMovedAt(id),
                            moderation.isBooted(id),
                            moderation.isIgnored(id),
                            false,
                            location.pos(),
                            cachedStats,
                            creators.getCreator(id),
                            moderation.isSafeguarded(id),
                            locations.groupRoot(id),
                            ownerSource(creators, id),
                            stranded.get(id)
                    )
            ));
        }
        // Logged after both passes, so the count includes loaded and unloaded entries.
        Perf.log("list: build", perfStart, entries.size() + " sub-levels");
        return entries;
    }

    /** Build the list for {@code levelId} and send it to {@code player}, followed by rules and permissions. */
    public static void buildAndSend(ServerPlayer player, ResourceLocation levelId) {
        MinecraftServer server = player.getServer();
        // Both a missing server and an unknown level id end the call without telling the player.
        if (server == null) return;
        ServerLevel level = LevelIds.find(server, levelId);
        if (level == null) return;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // Only dimensions that have a Sable container can list sub-levels; any other dimension
        // gets a chat message instead.
        if (container == null) {
            player.sendSystemMessage(Component.literal("This dimension doesn't support Sable sub-levels."));
            return;
        }
        // Real players need the client channel; fake players skip the check.
        if (!(player instanceof FakePlayer)
                && !PayloadHandling.hasChannel(player, OpenSableListPayload.TYPE)) {
            player.sendSystemMessage(Component.literal(
                    "The Sable Cleanup menu needs the mod on your client. The /sablecleanup commands work without it."));
            return;
        }
        // The list goes first, then the rule snapshot, then a copied list of the permissions the
        // player holds.
        PayloadHandling.send(player, new OpenSableListPayload(levelId, build(level, container)));
        PayloadHandling.send(player, new RulesPayload(SableRule.snapshot()));
        PayloadHandling.send(player, new PermissionsPayload(List.copyOf(SablePerm.heldBy(player))));
    }
}
