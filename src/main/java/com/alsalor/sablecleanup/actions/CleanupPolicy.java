/*
 * Selects sub-levels in one level as cleanup candidates by combining that level's saved location,
 * movement, lifetime, creator and moderation-flag data. find checks each sub-level that has a
 * stored location against its flags, its last movement and its owner's activity. ownerLastSeen
 * supplies that activity by asking OwnerNotices first and then falling back to the owner's player
 * data file time. The result is sorted so the longest-idle sub-levels come first.
 */
package com.alsalor.sablecleanup.actions;

import com.mojang.authlib.GameProfile;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.lifetime.SubLevelCreatorData;
import com.alsalor.sablecleanup.lifetime.SubLevelLifetimeData;
import com.alsalor.sablecleanup.lifetime.SubLevelLocationData;
import com.alsalor.sablecleanup.lifetime.SubLevelMovementData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Finds the sub-levels that a cleanup policy considers removable: not ignored
 * or safeguarded, not moved for more than N days, and with an owner not seen
 * for more than N days. Sub-levels without a trusted owner count from their
 * creation time instead.
 */
public final class CleanupPolicy {
    /**
     * One day in milliseconds, used both to build the cutoff and to turn idle time into whole
     * days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * One removable sub-level. label falls back to the first eight characters of the UUID, owner
     * is null when no usable owner exists, and pos is BlockPos.ZERO when no location is stored.
     */
    public record Candidate(UUID id, String label, String owner, long idleDays, BlockPos pos) {}

    private CleanupPolicy() {}

    public static List<Candidate> find(ServerLevel level, int days) {
        long now = System.currentTimeMillis();
        long cutoff = now - days * DAY;
        SubLevelLocationData locations = SubLevelLocationData.getOrCreate(level);
        SubLevelMovementData movement = SubLevelMovementData.getOrCreate(level);
        SubLevelLifetimeData lifetimes = SubLevelLifetimeData.getOrCreate(level);
        SubLevelCreatorData creators = SubLevelCreatorData.getOrCreate(level);
        SubLevelModerationFlags flags = SubLevelModerationFlags.getOrCreate(level);
        // Only ids with a movement record have a real last-moved time; the rest are treated as
        // moved at now, so with a positive day count they are never picked.
        Set<UUID> tracked = movement.getAllKnownIds();

        List<Candidate> out = new ArrayList<>();
        for (UUID id : locations.getAllKnownIds()) {
            if (flags.isIgnored(id) || flags.isSafeguarded(id)) continue;
            long moved = tracked.contains(id) ? movement.getLastMovedAt(id) : now;
            if (moved > cutoff) continue;

            SubLevelOwner known = creators.getOwner(id);
            // A guessed owner is discarded unless the rule allows trusting guesses, which sends
            // the sub-level down the creation-time branch instead.
            SubLevelOwner owner = (known != null
                    && known.source() == SubLevelOwner.Source.GUESSED
                    && !SableRule.TRUST_GUESSED_OWNERS.enabled()) ? null : known;
            if (owner != null) {
                long seen = ownerLastSeen(level.getServer(), owner);
                // Unknown (-1): assume active, never pick those.
                if (seen < 0 || seen > cutoff) continue;
            } else if (lifetimes.getCreatedAt(id).orElse(now) > cutoff) {
                // Without an owner the creation time decides, and a missing creation time counts
                // as now, which keeps the sub-level.
                continue;
            }

            SubLevelLocationData.Location location = locations.get(id).orElse(null);
            // idleDays is whole days since the last movement, rounded down: a sub-level moved 10.7
            // days ago gives 10.
            out.add(new Candidate(id,
                    location == null || location.label() == null ? id.toString().substring(0, 8) : location.label(),
                    owner != null ? owner.name() : null,
                    (now - moved) / DAY,
                    location != null ? location.pos() : BlockPos.ZERO));
        }
        // Largest idleDays first; the list sort is stable, so ties keep the iteration order of the
        // location ids.
        out.sort(Comparator.comparingLong(Candidate::idleDays).reversed());
        return out;
    }

    /** Best known activity time for an owned sub-level; -1 when unknown. */
    private static long ownerLastSeen(MinecraftServer server, SubLevelOwner owner) {
        long tracked = OwnerNotices.lastSeen(server, owner);
        if (tracked >= 0) return tracked;
        // Without a playerId, the name is resolved through the server's profile cache when one
        // exists.
        Optional<UUID> id = owner.playerId() != null ? Optional.of(owner.playerId())
                : server.getProfileCache() != null
                        ? server.getProfileCache().get(owner.name()).map(GameProfile::getId)
                        : Optional.empty();
        return id.map(playerId -> {
            // The modification time of <uuid>.dat in the world's player data folder is used as the
            // activity time.
            Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(playerId + ".dat");
            try {
                return Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                // No player data file: unknown.
                return -1L;
            }
        }).orElse(-1L);
    }
}
