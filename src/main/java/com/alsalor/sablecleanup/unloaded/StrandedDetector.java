package com.alsalor.sablecleanup.unloaded;

import com.alsalor.sablecleanup.network.SubLevelEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class StrandedDetector {

    private StrandedDetector() { }

    private record GroupKey(ChunkPos holding, UUID group) { }

    /**
     * Groups the found sub-levels by holding chunk and group, and flags members:
     * 1 when farther than {@code strandedChunks} from their holding chunk, 2 when
     * they are runaways of their group, 4 when the group's footprint covers more
     * than {@code maxChunks} chunk columns.
     *
     * @return the flagged sub-levels by id; unflagged ones are left out
     */
    public static Map<UUID, SubLevelEntry.Stranded> detect(
        Collection<UnloadedSubLevelScanner.Found> found,
        int strandedChunks, int maxChunks, Predicate<BlockPos> inHeight, Predicate<BlockPos> inBorder) {
        // A LinkedHashMap keeps groups in order of first appearance, so the output is the same on
        // each pass over the same input.
        Map<GroupKey, List<UnloadedSubLevelScanner.Found>> groups = new LinkedHashMap<>();
        for (UnloadedSubLevelScanner.Found entry : found) {
            groups.computeIfAbsent(new GroupKey(entry.holding(), entry.group()), t -> new ArrayList<>()).add(entry);
        }

        Map<UUID, SubLevelEntry.Stranded> out = new HashMap<>();
        groups.forEach((key, group) -> {
            int members = group.size();
            Map<UUID, Double> distance = new HashMap<>();
            int away = 0;
            for (UnloadedSubLevelScanner.Found entry : group) {
                double d = chunkDistance(new ChunkPos(entry.pos()), key.holding());
                distance.put(entry.id(), d);
                if (d > strandedChunks) away++;
            }
            // When at least half the group is far from its holding chunk, the
            // members still near it count as runaways too.
            boolean spreadByDistance = away > 0 && away * 2 >= members;
            // The height limit only counts once the group has a far member.
            boolean checkHeight = away > 0;

            Predicate<BlockPos> outside =
                pos -> !inBorder.test(pos) || (checkHeight && !inHeight.test(pos));
            Set<UUID> runaways = new LinkedHashSet<>();
            UnloadedSubLevelScanner.Found runaway = null;
            // Representative runaway: one outside the world first, then the nearest.
            for (UnloadedSubLevelScanner.Found entry : group) {
                boolean outsideWorld = outside.test(entry.pos());
                // Members near home are flagged RUNAWAY only when the group is spread by distance;
                // members outside the world are always flagged.
                if (!(outsideWorld || (spreadByDistance && distance.get(entry.id()) <= strandedChunks))) continue;
                runaways.add(entry.id());
                if (runaway == null) { runaway = entry; continue; }
                boolean runawayOutside = outside.test(runaway.pos());
                // A member outside the world wins over one inside; between two of the same kind,
                // the nearer one wins.
                boolean better = outsideWorld != runawayOutside
                    ? outsideWorld
                    : distance.get(entry.id()) < distance.get(runaway.id());
                if (better) runaway = entry;
            }

            // Chunk columns the group covers, starting from its holding chunk.
            Set<ChunkPos> footprint = new LinkedHashSet<>();
            footprint.add(key.holding());
            boolean tooBig = false;

            for (UnloadedSubLevelScanner.Found e : group) {
                // Every member is still visited after the cap is passed, but addColumns stops
                // growing the set just past the cap, so footprint.size() can read cap + 1.
                tooBig |= !addColumns(footprint, e.footMin(), e.footMax(), maxChunks);
            }
            for (UnloadedSubLevelScanner.Found e : group) {
                double memberDistance = distance.get(e.id());
                // STRANDED also covers far members whose RUNAWAY test wasn't met, so a member can
                // carry STRANDED without RUNAWAY.
                int flags = (memberDistance > strandedChunks ? SubLevelEntry.Stranded.STRANDED : 0) |
                    (runaways.contains(e.id()) ? SubLevelEntry.Stranded.RUNAWAY : 0) |
                    (tooBig ? SubLevelEntry.Stranded.TOO_BIG : 0);
                if (flags != 0) {
                    out.put(e.id(), new SubLevelEntry.Stranded(
                        flags, runaway != null ? runaway.id() : null,
                        runaway == null ? ""
                            : (runaway.label() != null ? runaway.label() : runaway.id().toString().substring(0, 8)),
                        runaway != null ? runaway.pos() : BlockPos.ZERO,
                        (int) Math.round(memberDistance * 16), members, footprint.size()));
                }
            }
        });
        return out;
    }

    /** Are any two of these chunks more than {@code strandedChunks} apart? */
    static boolean spread(List<ChunkPos> positions, int strandedChunks) {
        for (int a = 0; a < positions.size(); a++) {
            for (int b = a + 1; b < positions.size(); b++) {
                if (chunkDistance(positions.get(a), positions.get(b)) > strandedChunks) {
                    return true;
                }
            }
        }
        return false;
    }

    static double chunkDistance(ChunkPos a, ChunkPos b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** Adds every chunk column of the box to {@code out}; false once it grows past {@code cap}. */
    static boolean addColumns(Set<ChunkPos> out, ChunkPos min, ChunkPos max, int cap) {
        for (int x = min.x; x <= max.x; x++) {
            for (int z = min.z; z <= max.z; z++) {
                out.add(new ChunkPos(x, z));
                // It returns right after the first column beyond the cap, so the set holds at most
                // cap + 1 entries.
                if (out.size() > cap) { return false; }
            }
        }
        return true;
    }
}
