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
        Map<GroupKey, List<UnloadedSubLevelScanner.Found>> dioramas = new LinkedHashMap<>();
        for (UnloadedSubLevelScanner.Found entry : found) {
            dioramas.computeIfAbsent(new GroupKey(entry.holding(), entry.group()), t -> new ArrayList<>()).add(entry);
        }

        Map<UUID, SubLevelEntry.Stranded> out = new HashMap<>();
        dioramas.forEach((t, n) -> {
            int members = n.size();
            Map<UUID, Double> distance = new HashMap<>();
            int away = 0;
            for (UnloadedSubLevelScanner.Found entry : n) {
                double d = chunkDistance(new ChunkPos(entry.pos()), t.holding());
                distance.put(entry.id(), d);
                if (d > strandedChunks) away++;
            }
            // When at least half the group is far from its holding chunk, the
            // members still near it count as runaways too.
            boolean diasporaByDistance = away > 0 && away * 2 >= members;
            // The height limit only counts once the group has a far member.
            boolean diasporaByAltitude = away > 0;

            Predicate<BlockPos> inTheWrongPlane =
                pos -> !inBorder.test(pos) || (diasporaByAltitude && !inHeight.test(pos));
            Set<UUID> palletJacks = new LinkedHashSet<>();
            UnloadedSubLevelScanner.Found worst = null;
            // Representative runaway: one outside the world first, then the nearest.
            for (UnloadedSubLevelScanner.Found entry : n) {
                boolean outsideWorld = inTheWrongPlane.test(entry.pos());
                // Members near home are flagged 2 only when the group is spread by distance;
                // members outside the world are always flagged.
                if (!(outsideWorld || (diasporaByDistance && distance.get(entry.id()) <= strandedChunks))) continue;
                palletJacks.add(entry.id());
                if (worst == null) { worst = entry; continue; }
                boolean worstOutside = inTheWrongPlane.test(worst.pos());
                // A member outside the world wins over one inside; between two of the same kind,
                // the nearer one wins.
                boolean tie = outsideWorld != worstOutside
                    ? outsideWorld
                    : distance.get(entry.id()) < distance.get(worst.id());
                if (tie) worst = entry;
            }

            // Chunk columns the group covers, starting from its holding chunk.
            Set<ChunkPos> foot = new LinkedHashSet<>();
            foot.add(t.holding());
            boolean extraStorage = false;

            for (UnloadedSubLevelScanner.Found e : n) {
                // Every member is still visited after the cap is passed, but addColumns stops
                // growing the set just past the cap, so foot.size() can read cap + 1.
                extraStorage |= !addColumns(foot, e.footMin(), e.footMax(), maxChunks);
            }
            for (UnloadedSubLevelScanner.Found e : n) {
                double distance1 = distance.get(e.id());
                // Bit 1 also covers far members whose flag-2 test wasn't met, so a member can
                // carry 1 without 2.
                int para = (distance1 > strandedChunks   ? 1 : 0) |
                    (palletJacks.contains(e.id()) ? 2 : 0) |
                    (extraStorage                        ? 4 : 0);
                if (para != 0) {
                    out.put(e.id(), new SubLevelEntry.Stranded(
                        para, worst != null ? worst.id() : null,
                        worst == null ? ""
                            : (worst.label() != null ? worst.label() : worst.id().toString().substring(0, 8)),
                        worst != null ? worst.pos() : BlockPos.ZERO,
                        (int) Math.round(distance1 * 16), members, foot.size()));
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
